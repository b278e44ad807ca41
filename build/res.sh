#!/bin/sh
# Resource step of the build (pom.xml, phase generate-sources).
# The libraries' AARs lie in TARGET/aar (maven-dependency-plugin): each is unpacked beside it, its
# classes (and any libs/*.jar) go into TARGET/classes; aapt compiles the app's resources with theirs against the
# framework's, writes R.java for the app and each library package into TARGET/generated-sources/r
# and the resource package that Robolectric loads into TARGET/app.ap_.
# usage: build/res.sh TARGET FRAMEWORK_RES_APK
set -e
target=$1
framework=$2
cd "$(dirname "$0")/.."
mkdir -p "$target/classes" "$target/generated-sources/r"
res=""
packages=""
for file in "$target"/aar/*.aar; do
  aar=${file%.aar}/
  [ "$aar" -nt "$file" ] || { rm -rf "$aar"; mkdir -p "$aar"; (cd "$aar" && unzip -qo "$file"); }
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/classes" && unzip -qo "$jar")
  done
  [ -d "$aar"res ] && res="$res -S ${aar}res"
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)
  [ -n "$package" ] && packages="$packages:$package"
done
assets=""
[ -d src/main/assets ] && assets="-A src/main/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res $res \
  $assets -I "$framework" -J "$target/generated-sources/r" -F "$target/app.ap_" \
  --extra-packages "${packages#:}"
