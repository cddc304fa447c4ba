#!/bin/bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies left in target/aar,
# builds R and the resource apk with Debian's aapt, and the native engine stand-in with gcc.
set -e
cd "$(dirname "$0")/.."
JAVA_HOME_DIR="$1"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# The first commit's R.java is this package's R; a generated one would be a duplicate class.
SKIP_R=androidx.lifecycle.runtime

unpack() { # $1 aar folder, $2 classes folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$T/aar/x/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
  done
}
mkdir -p $T/classes $T/test-classes
unpack $T/aar/main $T/classes
unpack $T/aar/test $T/test-classes

# aapt v10 reads neither newer attributes nor forward id references: patch the unpacked copies.
RES_ARGS=(-S src/main/res)
PACKAGES=com.beltedex
for aar in $T/aar/main/*.aar; do
  dir="$T/aar/x/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ]; then
    if [ ! -e "$dir/.patched" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|g' \
        -e 's|<id name="([^"]+)"/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr format="[^"]*" name="(android:[^"]+)"/>|<attr name="\1"/>|g' {} +
      find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's|"@id/|"@+id/|g' {} +
      touch "$dir/.patched"
    fi
    RES_ARGS+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ "$pkg" != "$SKIP_R" ]; then PACKAGES="$PACKAGES:$pkg"; fi
  fi
done

mkdir -p $T/generated-sources/r $T/res
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  "${RES_ARGS[@]}" -A src/main/assets --extra-packages "$PACKAGES" \
  -J $T/generated-sources/r -F $T/res/resources.ap_

mkdir -p $T/native
gcc -shared -fPIC -O2 -I"$JAVA_HOME_DIR/include" -I"$JAVA_HOME_DIR/include/linux" \
  stubs/native/engine.c -o $T/native/libactclient.so
# The engine ships as two libraries; every entry point lives in actclient, native is the same file.
cp $T/native/libactclient.so $T/native/libnative.so
