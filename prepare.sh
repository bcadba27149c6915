#!/usr/bin/env bash
# Called by pom.xml (generate-sources) with the JDK's home: unpacks the AARs that dependency:copy
# fetched, compiles their resources and the app's with aapt into target/resources.ap_ (the R classes
# of the AARs' packages go into target/classes), tells Robolectric where both are, and builds the
# native stand-ins of stubs/ into target/native.
set -euo pipefail
T=target
rm -rf $T/aars $T/gen
mkdir -p $T/aars $T/gen $T/classes $T/test-classes/com/android/tools $T/native
res=() pkgs=()
for a in $T/aar/* $T/aar-test/*; do
  out=$T/classes; [[ $a == $T/aar-test/* ]] && out=$T/test-classes
  if [[ $a == *.jar ]]; then unzip -qo "$a" -d $out; continue; fi
  d=$T/aars/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  # aapt v1 takes neither aapt2's short id form nor the API 31 attribute android:lStar.
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ -J $T/gen \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" --custom-package androidx.core
javac -nowarn -d $T/classes $(find $T/gen -name '*.java')
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" \
  > $T/test-classes/com/android/tools/test_config.properties
gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" -o $T/native/libvkdb.so stubs/vkdb.c -ldl
gcc -shared -fPIC -O2 -o $T/native/libvulkan_freedreno.so stubs/vulkan_freedreno.c
