#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that copy-dependencies put under target/,
# their classes into target/classes (the test ones into target/test-classes), and compiles the
# resources with Debian's aapt into the R classes and target/resources.ap_, which Robolectric loads.
set -e
cd "$(dirname "$0")/target"
mkdir -p aar classes test-classes
res=()
pkgs=()
for aar in aars/*.aar; do
    d=aar/$(basename "$aar" .aar)
    rm -rf "$d"
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes; fi
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    case "$pkg" in
        androidx.cardview|androidx.lifecycle.viewmodel.savedstate) ;;
        *) if unzip -p "$d/classes.jar" 2>/dev/null | grep -aq "${pkg//.//}/R\\$"; then pkgs+=("$pkg"); fi ;;
    esac
done
for aar in test-aars/*.aar; do
    if [ ! -f "aars/$(basename "$aar")" ]; then
        rm -rf aar/test && unzip -qo "$aar" classes.jar -d aar/test && unzip -qo aar/test/classes.jar -d test-classes
    fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" -A ../src/main/assets \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J generated-sources/r -F resources.ap_
