#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class path, links the resources of
# the AARs, Capacitor and the app with aapt2 into target/resources.apk (with the assets), generates
# the libraries' R classes and tells Robolectric where the app is.
set -euo pipefail
cd "$(dirname "$0")"
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/res-flat" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/res-flat" "$T/assets" "$T/generated-sources/r" "$T/classes" "$T/test-classes"

packages=com.getcapacitor.android
libs=()
for scope in main test; do
  dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    [ "$scope" = test ] && [ -e "$T/aar/main/$name.aar" ] && continue
    x=$T/aar-x/$name
    unzip -q -o "$aar" -d "$x"
    for jar in "$x/classes.jar" "$x"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*' >/dev/null 2>&1
    done
    [ "$scope" = main ] || continue
    if [ -s "$x/R.txt" ]; then
      packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
    fi
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      # framework-res.apk is API 29 and has no android:lStar; androidx.core declares it.
      find "$x/res" -name '*.xml' -exec sed -i 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' {} +
      aapt2 compile --dir "$x/res" -o "$T/res-flat/$name.zip"
      libs+=(-R "$T/res-flat/$name.zip")
    fi
  done
done

aapt2 compile --dir "$CAP/res" -o "$T/res-flat/capacitor.zip"
aapt2 compile --dir src/main/res -o "$T/res-flat/app.zip"
cp "$CAP/assets/native-bridge.js" "$T/assets/"
cp -r src/main/assets/. "$T/assets/"

aapt2 link -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml --stable-ids src/main/stable-ids.txt \
  --auto-add-overlay --java "$T/generated-sources/r" --extra-packages "$packages" -A "$T/assets" \
  -o "$T/resources.apk" "${libs[@]}" -R "$T/res-flat/capacitor.zip" -R "$T/res-flat/app.zip"
# The committed R.java is the app's own R.
rm -f "$T/generated-sources/r/pl/belrilio/radar/R.java"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=pl.belrilio.radar
EOF
