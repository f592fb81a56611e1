package com.evvimex.hispalotoapp;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
