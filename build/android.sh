#!/bin/sh
# The Android build steps Maven lacks: unpacks each AAR's classes into target/classes and compiles
# the app's and the AARs' resources with Debian's aapt into target/resources.ap_, which Robolectric
# reads through com/android/tools/test_config.properties. The libraries' R classes land in
# target/gen; the app's and androidx.viewpager's R.java are the hand-written ones in src/main/java.
set -e
cd "$(dirname "$0")/.."
T="$PWD/target"
rm -rf "$T/aar" "$T/gen"
mkdir -p "$T/aar" "$T/gen" "$T/classes/com/android/tools"
RES=""
PKGS=""
for a in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$a" .aar)"
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
    done
    if [ -d "$d/res" ]; then
        # aapt 1 knows neither the <id name=…/> shorthand nor API 31's android:lStar.
        find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
            -e '/<attr name="android:lStar"\/>/d' -e 's/ android:lStar="[^"]*"//' {} +
        RES="$RES -S $d/res"
        PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
    -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_" -J "$T/gen" \
    --extra-packages "${PKGS#:}"
rm -f "$T/gen/com/example/karma/R.java" "$T/gen/androidx/viewpager/R.java"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$T/resources.ap_" \
    "$PWD/src/main/AndroidManifest.xml" > "$T/classes/com/android/tools/test_config.properties"
