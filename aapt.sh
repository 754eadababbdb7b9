#!/usr/bin/env bash
# Android's resource step, run by the pom in generate-sources: unpacks the AARs that Maven copied
# (their classes into target/classes), links the app's, the AARs' and Capacitor's res with Debian's
# aapt into one resource apk and the libraries' R classes, and tells Robolectric where it all is.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
out=target/android
rm -rf "$out"
mkdir -p "$out/aar" "$out/assets" "$out/r" target/classes target/test-classes/com/android/tools
res=(-S src/main/res)
paquetes=com.getcapacitor.android
for aar in target/aar/*.aar; do
  dir="$out/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ]; then
    # Debian's aapt rejects <id name="x"/> in values.
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    paquetes+=:$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done
res+=(-S "$cap/res")
cp -r src/main/assets/. "$cap/assets/native-bridge.js" "$out/assets/"
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml "${res[@]}" -A "$out/assets" -F "$out/resources.apk" \
  -J "$out/r" --extra-packages "$paquetes"
# The app's own R is the committed one.
rm "$out/r/com/selvebex/clientes/R.java"
cat > target/test-classes/com/android/tools/test_config.properties <<FIN
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.apk
android_merged_assets=$PWD/$out/assets
android_custom_package=com.selvebex.clientes
FIN
