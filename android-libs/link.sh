#!/usr/bin/env bash
# Unpacks each AAR's classes into this module's output and links the app's resources with every
# library's (Debian's aapt): R for the app and each library package, and the resource package that
# Robolectric loads, named with the manifest in com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
app=../src/main
out=target
mkdir -p $out/aar $out/classes/com/android/tools $out/generated-sources/r
res=(-S $app/res)
pkgs=()
for file in $out/aar-files/*.aar; do
    aar=$out/aar/$(basename $file .aar)
    if [ ! -d $aar ]; then unzip -qo $file -d $aar; fi
    if [ -f $aar/classes.jar ]; then unzip -qo $aar/classes.jar -d $out/classes; fi
    for jar in $aar/libs/*.jar; do if [ -f "$jar" ]; then unzip -qo "$jar" -d $out/classes; fi; done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $aar/AndroidManifest.xml | head -n 1)
    pkgs+=("$pkg")
    # The old support library's resources clash with AndroidX's; its R takes the merged ids.
    if [[ -d $aar/res && $pkg != android.support.* ]]; then res+=(-S $aar/res); fi
    if [ -d $aar/assets ]; then res+=(-A $aar/assets); fi
done
aapt package -f -m --auto-add-overlay -M $app/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $out/generated-sources/r -F $out/resources.ap_
cat > $out/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$(realpath $app/AndroidManifest.xml)
android_resource_apk=$(realpath $out/resources.ap_)
android_custom_package=net.dorrerex.yosar
PROPS
