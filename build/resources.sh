#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that target/aars holds, puts their classes on the
# class path (target/classes; the test-only ones in target/test-classes), takes the two indicator
# sources out of the viewpagerindicator apklib, and makes R and target/resources.ap_ with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/unpacked $t/generated-sources/r $t/generated-sources/viewpagerindicator
res=(-S src/main/res)
packages=()
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/unpacked/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  case "$name" in
    *.monitor-*|*.espresso-*) dest=$t/test-classes ;;
    *) dest=$t/classes ;;
  esac
  if [ -f "$dir/classes.jar" ]; then
    unzip -qq -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]  # 11: nothing but META-INF
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
vpi=$t/unpacked/viewpagerindicator
if [ ! -d "$vpi" ]; then
  mkdir -p "$vpi"
  unzip -q -o $t/aars/com.viewpagerindicator.library-*.apklib -d "$vpi"
fi
out=$t/generated-sources/viewpagerindicator/com/viewpagerindicator
mkdir -p $out
cp "$vpi"/src/com/viewpagerindicator/{TitlePageIndicator,PageIndicator}.java $out/
res+=(-S "$vpi/res")
packages+=(com.viewpagerindicator)
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
