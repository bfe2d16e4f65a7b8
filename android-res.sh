#!/usr/bin/env bash
# Unpacks the aar dependencies into target/classes and makes R and target/resources.ap_ with aapt.
set -euo pipefail
cd "$(dirname "$0")"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
out=target/aar
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/classes target/generated-sources/r target/test-classes/com/android/tools
res_args=() packages=()
for aar in target/aars/*.aar; do
    dir="$out/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E \
            -e 's/<id name="([^"]*)"[^/]*\/>/<item type="id" name="\1"\/>/g' \
            -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g' \
            -e 's/<attr name="android:lStar" *\/>/<attr name="android_lStar" format="float"\/>/g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
ids="$out/ids/res/values"
mkdir -p "$ids"
{
    echo '<resources>'
    grep -rhoE '@id/[A-Za-z0-9_]+' "$out"/*/res | sort -u | sed -E 's#@id/(.*)#<item type="id" name="\1"/>#'
    echo '</resources>'
} > "$ids/ids.xml"
IFS=: extra="${packages[*]}"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -S "$out/ids/res" \
    -I "$FRAMEWORK" -J target/generated-sources/r --extra-packages "$extra" -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<CONFIG
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ro.solsabex.virginradio
CONFIG
