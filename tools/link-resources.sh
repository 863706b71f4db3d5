#!/bin/bash
# Puts the AARs' classes on the class path and links the app's and the AARs' resources with aapt2:
# writes R for the app and every AAR package, the resource apk (with the bundled web app as
# asset "app") and the test config that tells Robolectric where that apk is.
set -e
T=$PWD/target
X=$T/aar/x
rm -rf "$T/app.apk" "$X" "$T/generated-sources/r" "$T/assets"
mkdir -p "$X" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/assets"
overlays=()
packages=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in "$T"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$X/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; fi
    done
    if [ $scope = main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      aapt2 compile --dir "$d/res" -o "$d.res.zip"
      overlays+=(-R "$d.res.zip")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ $scope = main ] && [ -f "$d/R.txt" ] && [ -n "$pkg" ] && packages+=("$pkg")
  done
done
aapt2 compile --dir src/main/res -o "$X/app.res.zip"
(cd src/main/app && zip -qr - .) > "$T/assets/app"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx com.synoza.appdialog | paste -sd:)
aapt2 link -I "$T/aar/android-all-14.jar" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${overlays[@]}" -R "$X/app.res.zip" -A "$T/assets" --java "$T/generated-sources/r" \
  --extra-packages "$extra" -o "$T/app.apk" 2>&1 | { grep -v "Unknown chunk type" || true; }
[ "${PIPESTATUS[0]}" = 0 ]
echo "android_resource_apk=$T/app.apk" > "$T/test-classes/com/android/tools/test_config.properties"
