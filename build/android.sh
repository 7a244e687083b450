#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by exec-maven-plugin in generate-sources:
# unpacks the AARs that the dependency plugin copied, puts their classes.jar and libs/*.jar on the
# class path (the output folders), links their res/ with ours into the resource APK that
# Robolectric reads, and builds the native stand-ins of stubs/native into target/native.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/test-classes" "$target/aar" "$target/flat" "$target/native"
rm -rf "$target/generated-sources/r" "$target/flat"/*

links=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  # Robolectric's own AARs belong to the test class path only
  case $name in monitor-*|espresso-*) out="$target/test-classes" ;; *) out="$target/classes" ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -qqo "$jar" -d "$out" -x "META-INF/*" 2>/dev/null || true
  done
  # The framework that the link runs against (API 29) has no android:lStar (API 31); as on such
  # a device the attribute is absent, but its styleable index keeps its name for the library's code
  [[ -f $dir/res/values/values.xml ]] && sed -i 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' "$dir/res/values/values.xml"
  if [[ -d $dir/res ]] && [[ -n $(ls -A "$dir/res") ]]; then
    aapt2 compile --dir "$dir/res" -o "$target/flat/$name.zip"
    links+=(-R "$target/flat/$name.zip")
  fi
  if [[ -f $dir/R.txt ]] && [[ -s $dir/R.txt ]]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

aapt2 compile --dir "$base/src/main/res" -o "$target/flat/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$target/resources.apk" -I "$framework" \
  --manifest "$base/src/main/AndroidManifest.xml" \
  --java "$target/generated-sources/r" --custom-package com.bravador.dinhunter \
  ${extra:+--extra-packages "$extra"} --auto-add-overlay \
  "$target/flat/app.zip" "${links[@]}"
# The project keeps its own R.java with the same ids (res/values/public.xml pins them)
rm -f "$target/generated-sources/r/com/bravador/dinhunter/R.java"

java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$target/native/libiceAge.so" "$base/stubs/native/iceage.c"
gcc -shared -fPIC -o "$target/native/libfmod.so" "$base/stubs/native/fmod.c"
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$target/native/libegl-standin.so" "$base/stubs/native/egl.c"
