#!/usr/bin/env bash
# Makes R (the app's and every library's) and the resource package with Debian's aapt, from
# src/main/res and the AARs that maven-dependency-plugin copied to target/aars. Each AAR is unpacked
# there, and its classes.jar into target/classes, so javac and the tests see the library classes.
# Robolectric finds the resources through com/android/tools/test_config.properties.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
manifest="$base/src/main/AndroidManifest.xml"
res=(-S "$base/src/main/res")
packages=()
for file in "$target"/aars/*.aar; do
    aar="${file%.aar}"
    unzip -qo "$file" -d "$aar"
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    if [ -s "$aar/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
        # The first commit holds me.dm7.barcodescanner.zxing.R itself.
        [ "$pkg" != "me.dm7.barcodescanner.zxing" ] && packages+=("$pkg")
    fi
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes" -x 'META-INF/*'
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$manifest" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
app=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=$app
PROPS
