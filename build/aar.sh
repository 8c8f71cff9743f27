#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar (classes to the class path, res to aapt),
# then makes R and the resource package (.ap_) with Debian's aapt.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
res=() pkgs=(com.rey.material)
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  [ -d "$d" ] || unzip -qo "$aar" -d "$d"
  out=$T/classes
  # Robolectric's androidx.test AARs (monitor, espresso-idling-resource) are the tests' own
  case "$(basename "$aar")" in androidx.test*) out=$T/test-classes;; esac
  if [ -f "$d/classes.jar" ] && unzip -l "$d/classes.jar" | grep -q '\.class$'; then
    unzip -qo "$d/classes.jar" -x 'META-INF/*' -d $out
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/generated-sources/r -F $T/mobileiq.ap_
