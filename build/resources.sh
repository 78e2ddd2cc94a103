#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path
# (target/classes) and runs aapt once over the app's and the libraries' resources, which writes
# R.java for the app and for every library package, and the resource table Robolectric loads.
set -e
BASE="$(cd "$(dirname "$0")/.." && pwd)"
TARGET="${1:-$BASE/target}"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$TARGET/classes" "$TARGET/generated-sources/r" "$TARGET/test-classes/com/android/tools" "$TARGET/aar-unpacked"
RES_ARGS=()
PACKAGES=()
for aar in "$TARGET"/aars/*.aar; do
    name="$(basename "$aar" .aar)"
    dir="$TARGET/aar-unpacked/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$TARGET/classes" -x "META-INF/*" 2>/dev/null || true
        for jar in "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$TARGET/classes" -x "META-INF/*" 2>/dev/null || true
        done
    fi
    [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
EXTRA="$(IFS=:; echo "${PACKAGES[*]}")"
aapt package -f -m --auto-add-overlay \
    -J "$TARGET/generated-sources/r" -F "$TARGET/resources.ap_" \
    -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
    -I "$FRAMEWORK" --extra-packages "$EXTRA"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$TARGET/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=com.pelsavik.redeem
PROPS
