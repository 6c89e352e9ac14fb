#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, merges their classes into target/aar-classes.jar
# and runs Debian's aapt: R classes for this library and the AARs, and the resources package
# that Robolectric reads.
set -euo pipefail
t=target
rm -rf $t/aar $t/aar-classes $t/generated-sources/r
mkdir -p $t/aar $t/aar-classes $t/generated-sources/r
res=(-S src/main/res)
packages=()
for aar in $t/aars/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d $t/aar-classes; fi
  if [ -d "$dir/res" ]; then
    # aapt v1 knows no <id> tag in values files.
    { grep -rlZ '<id name=' "$dir/res" || true; } | xargs -0 -r sed -i 's|<id name="\([^"]*\)"[^/]*/>|<item type="id" name="\1"/>|g'
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"); fi
done
rm -f $t/aar-classes/META-INF/MANIFEST.MF
jar cf $t/aar-classes.jar -C $t/aar-classes .
args=(package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -J $t/generated-sources/r)
aapt "${args[@]}" -F $t/resources.ap_
extra=$(IFS=:; echo "${packages[*]:1}")
aapt "${args[@]}" --custom-package "${packages[0]}" --extra-packages "$extra"
