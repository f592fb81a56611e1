package com.evvimex.hispalotoapp;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;

public interface IListenerJavascriptInterface {
    void askForBiometrics(String data);

    void goTo(String url);

    void inflateMenuFromJS(JSONArray items, RecyclerView recyclerView, int layout);

    void loginBiometrics();
}
