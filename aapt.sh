#!/bin/bash
# Puts the support-library AARs' classes on the class path and builds R and target/resources.ap_ with Debian's aapt.
set -e
mkdir -p src/main/assets
aar=target/aar; gen=target/generated-sources/r
mkdir -p $gen target/classes target/test-classes
res=(-S src/main/res); pkgs=()
for f in $aar/*.aar; do
  d=${f%.aar}; mkdir -p $d; unzip -qo $f -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d target/classes
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
    res+=(-S $d/res); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
  fi
done
for f in target/test-aar/*.aar; do unzip -p $f classes.jar > target/t.jar && unzip -qo target/t.jar -d target/test-classes; done
aapt package -f -m --auto-add-overlay -J $gen -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $(IFS=:; echo "${pkgs[*]}") -F target/resources.ap_
