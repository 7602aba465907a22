#!/usr/bin/env bash
# Run by Maven in generate-sources, after copy-dependencies has put the AARs in target/aar/<scope>:
# unzips their classes onto the class path, links the resources with Debian's aapt (R classes of
# the libraries; the app keeps its own src R.java) and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
base=$PWD/target
rm -rf "$base/aar-x" "$base/r-gen"
mkdir -p "$base/classes" "$base/test-classes/com/android/tools" "$base/aar-x" "$base/r-gen"
res=()
pkgs=()
for scope in compile test; do
  out=$base/classes
  if [ "$scope" = test ]; then out=$base/test-classes; fi
  for aar in "$base/aar/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    x=$base/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$x"
    for jar in "$x/classes.jar" "$x"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    if [ "$scope" = compile ] && [ -s "$x/R.txt" ]; then
      if [ -d "$x/res" ]; then res+=(-S "$x/res"); fi
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
  done
done
# aapt1 knows neither <id name=...> nor android:lStar (API 31)
find "$base/aar-x" -path '*/res/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$base/resources.ap_" -J "$base/r-gen" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
rm "$base/r-gen/quasanex/shoporder_pos/R.java"
javac -nowarn -d "$base/classes" $(find "$base/r-gen" -name '*.java')
cat > "$base/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$base/resources.ap_
android_custom_package=quasanex.shoporder_pos
EOF
