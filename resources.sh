#!/bin/sh
# Run by the build before compiling: unpacks the AARs that Maven copied to target/aar, puts their
# classes in target/classes, and compiles src/main/res with their res/ through Debian's aapt into
# R classes and target/res.apk, which Robolectric reads.
set -e
cd target
rm -rf aar-unpacked generated-sources/r
mkdir -p aar-unpacked generated-sources/r classes/com/android/tools
res="" packages=""
for aar in aar/*.aar; do
  dir=aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
  packages="$packages:$(grep -o ' package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
  if [ -d "$dir/res" ]; then
    # aapt v1 reads ids only as <item type="id" .../>
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res="$res -S $dir/res"
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" \
  -J generated-sources/r -F res.apk
echo "android_resource_apk=$PWD/res.apk" > classes/com/android/tools/test_config.properties
