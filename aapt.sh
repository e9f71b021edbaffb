#!/bin/bash
# Unpacks the support AARs copied to target/aar, puts their classes on the class path, and builds
# R (for the app and every library package) and target/resources.ap_ with Debian's aapt.
set -e
T=target; A=$T/aar
res=(); pk=()
for f in $A/*.aar; do
  n=$(basename $f .aar); d=$A/$n; rm -rf $d; mkdir -p $d; (cd $d && unzip -qo ../$n.aar)
  case $n in *monitor) dest=$T/test-classes;; *) dest=$T/classes;; esac
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $dest -x 'META-INF/*'
  [ -d $d/res ] && [ -n "$(ls $d/res)" ] && res+=(-S $d/res)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); pk+=($p)
done
mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  $([ -d src/main/assets ] && echo -A src/main/assets) -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages $(IFS=:; echo "${pk[*]}") -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
