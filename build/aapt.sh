#!/usr/bin/env bash
# Unpacks the .aar libraries that Maven copied to target/aar, puts their classes on the
# classpath (target/classes) and compiles their resources with the app's through Debian's aapt:
# R classes to target/generated-sources/r, resources to target/resources.apk for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/../target"
rm -rf aar-x generated-sources/r && mkdir -p aar-x classes generated-sources/r
res=() packages=()
for aar in aar/*.aar; do
  dir=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -qo "$jar" -d classes
  done
  if [[ -d $dir/res ]]; then
    res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
# aapt reads neither aapt2's <id name=.../> nor android:lStar (API 31, not in framework-res.apk)
find aar-x -path '*/res/*' -name '*.xml' -exec sed -i \
  -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' -e '/name="android:lStar"/d' -e 's/ *android:lStar="[^"]*"//g' {} +
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
