#!/bin/bash
# Compiles the app's resources and those of the unpacked AARs with Debian's aapt: one R.java per package
# (the app's, the packages its code imports R from, and each AAR whose code reads its own R) and the
# resource table (target/resources.ap_) that Robolectric loads. Run by the app module at generate-sources.
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd)
root=$app/..
target=$app/target
aars=$root/libs/target/aar
rm -rf "$target/aar-res" "$target/generated-sources/r"
mkdir -p "$target/aar-res" "$target/generated-sources/r"
res=(-S "$root/src/main/res")
packages=com.valbelio.paperbark.android.ui:com.valbelio.paperbark.android.auth
for dir in "$aars"/*/; do
  name=$(basename "$dir")
  [ -s "$dir/R.txt" ] && [ -d "$dir/res" ] || continue
  cp -r "$dir/res" "$target/aar-res/$name"
  # aapt rejects <id name="x"/> and knows no android:lStar (API 31): rewrite the first, drop the second.
  find "$target/aar-res/$name" -name '*.xml' -exec sed -i -E \
    -e 's|<id name="([^"]+)"\s*/>|<item name="\1" type="id"/>|g' \
    -e 's|<attr name="android:lStar"\s*/>||g' -e 's| android:lStar="[^"]*"||g' {} +
  res+=(-S "$target/aar-res/$name")
  packages=$packages:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -A "$root/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.ap_"
