#!/bin/sh
# Native step of the build (pom.xml, phase generate-resources): compiles the JNI stand-ins in
# stubs/native (lib7za for Un7Zip, libunrar-jni for UnRar) with gcc against Debian's libarchive
# into TARGET/native, which the tests have on java.library.path. Without gcc or libarchive-dev
# (.ci/run installs them) nothing is built and the Java side takes its own load-failure path.
# usage: build/native.sh TARGET JAVA_HOME
target=$1
java_home=$2
cd "$(dirname "$0")/.."
mkdir -p "$target/native"
# libtiffdecoder, the native side of the TiffBitmapFactory stand-in, against Debian's libtiff
# (libtiff-dev, which .ci/run installs); without it TiffBitmapFactory reports a failed load
if command -v gcc >/dev/null && echo '#include <tiffio.h>' | gcc -E - >/dev/null 2>&1; then
  out="$target/native/libtiffdecoder.so"
  if [ ! -f "$out" ] || [ stubs/native/tiffdecoder.c -nt "$out" ]; then
    gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
      stubs/native/tiffdecoder.c -o "$out" -ltiff || exit 1
  fi
fi
# libNativeImageProcessor, the native half of the photo filters stand-in (its filters work in Java)
if command -v gcc >/dev/null; then
  out="$target/native/libNativeImageProcessor.so"
  if [ ! -f "$out" ] || [ stubs/native/NativeImageProcessor.c -nt "$out" ]; then
    gcc -shared -fPIC -O2 stubs/native/NativeImageProcessor.c -o "$out" || exit 1
  fi
fi
if ! command -v gcc >/dev/null || [ ! -f /usr/include/archive.h ]; then
  echo "build/native.sh: gcc or libarchive-dev missing, the native archive libraries are not built"
  exit 0
fi
for name in 7za unrar-jni; do
  out="$target/native/lib$name.so"
  if [ ! -f "$out" ] || [ -n "$(find stubs/native -newer "$out")" ]; then
    gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
      "stubs/native/$name.c" -o "$out" -larchive || exit 1
  fi
done
