#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies that Maven copied into
# target/aars, links the app's and the libraries' resources with Debian's aapt, and writes the
# configuration that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aars/x" "$T/generated-sources/r"
mkdir -p "$T/aars/x" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
res_args=() packages=()
for kind in main test; do
  out="$T/classes"; [ "$kind" = test ] && out="$T/test-classes"
  for aar in "$T/aars/$kind"/*.aar; do
    name=$(basename "$aar" .aar); dir="$T/aars/x/$name"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
      res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
# AAR manifests are not merged: the app's manifest plus the activity that createComposeRule starts.
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="false"/>\n    </application>#' \
  src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$T/AndroidManifest.xml" -I "$FRAMEWORK" -S src/main/res "${res_args[@]}" \
  -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
# The checked-in R.java is the app's own.
rm -f "$T/generated-sources/r/com/sellevia/app/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.sellevia.app
PROPS
