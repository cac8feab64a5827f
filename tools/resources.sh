#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar (runtime) and target/aar-test (androidx.test), puts their classes
# on the class paths, and links the app's resources with the AARs' ones by Debian's aapt into R and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar-x $t/classes $t/test-classes $t/generated-sources/r $t/test-classes/com/android/tools
res=()
pkgs=()
for kind in aar aar-test; do
  out=$t/classes
  [ $kind = aar-test ] && out=$t/test-classes
  for f in $t/$kind/*.aar; do
    [ -e "$f" ] || continue
    x=$t/aar-x/$(basename "$f" .aar)
    rm -rf "$x"
    unzip -qo "$f" -d "$x"
    if [ -f "$x/classes.jar" ]; then unzip -qo "$x/classes.jar" -d $out; fi
    if [ $kind = aar ] && [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      res+=(-S "$x/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.beldarel.andreuccicodrive
PROPS
