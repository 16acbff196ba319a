#!/usr/bin/env bash
# Build step, run by Maven (antrun, generate-sources). Maven puts no AAR on a class path, so this
# unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}: their classes.jar
# and libs/*.jar go into target/classes (test-only AARs into target/test-classes). Then Debian's
# aapt2 links the app's resources with every library's into target/android/app.ap_ and writes R for
# the app and for each library package (the library bytecode reads those R classes). Last, the
# file that tells Robolectric where the manifest and resources are.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
fw=/usr/share/android-framework-res/framework-res.apk
work=$t/android
gen=$t/generated-sources/r
rm -rf "$work" "$gen"
mkdir -p "$work/flat" "$work/aar" "$gen" "$t/classes" "$t/test-classes/com/android/tools"

pkgs=()
links=()
for scope in main test; do
  dest=$t/classes
  [ "$scope" = test ] && dest=$t/test-classes
  for aar in "$t"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    # includeScope=test copies the main AARs too; they are already unpacked.
    [ "$scope" = test ] && [ -e "$t/aar/main/$name.aar" ] && continue
    x=$work/aar/$name
    mkdir -p "$x"
    unzip -qo "$aar" -d "$x"
    for j in "$x/classes.jar" "$x"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$dest" -x 'META-INF/MANIFEST.MF'
    done
    [ "$scope" = main ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      # framework-res.apk is API 29: android:lStar (API 31) is unknown to the link.
      find "$x/res" -name '*.xml' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
      aapt2 compile --dir "$x/res" -o "$work/flat/$name.zip"
      links+=(-R "$work/flat/$name.zip")
    fi
  done
done

aapt2 compile --dir "$base/src/main/res" -o "$work/flat/app.zip"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx 'nl.quaveno.dashboardnative' | paste -sd: -)
aapt2 link -I "$fw" --manifest "$base/src/main/AndroidManifest.xml" --auto-add-overlay \
  "${links[@]}" -R "$work/flat/app.zip" \
  --java "$gen" --custom-package nl.quaveno.dashboardnative --extra-packages "$extra" \
  -o "$work/app.ap_"

# androidx.core's bytecode reads ColorStateListItem_android_lStar, dropped above with its attr.
find "$gen" -name R.java -exec sed -i \
  's/^\(\s*\)public static final int ColorStateListItem_lStar=\([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar=\2;/' {} +

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$work/app.ap_
android_custom_package=nl.quaveno.dashboardnative
EOF
