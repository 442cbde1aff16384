#!/bin/bash
# Maven puts no AAR on a class path: this unpacks the AARs that maven-dependency-plugin copied to
# target/aar/main and target/aar/test, puts their classes into target/classes and target/test-classes,
# and lets Debian's aapt make R for the SDK and for each AAR, with target/resources.ap_ for Robolectric.
set -e
cd "$(dirname "$0")/.."
res=()
packages=()
for scope in main test; do
  out=target/classes
  [ "$scope" = test ] && out=target/test-classes
  mkdir -p "$out"
  for aar in target/aar/"$scope"/*.aar; do
    [ -f "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ]; then
      # Debian's aapt (v1) does not know aapt2's <id name="x"/> shorthand.
      find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' {} +
      res+=(-S "$dir/res")
    fi
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
  done
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J target/generated-sources/r -F target/resources.ap_
