#!/usr/bin/env bash
# Run by Maven (generate-sources): Maven puts no AAR on a class path, so this unpacks the AARs it
# copied to target/aar, puts their classes.jar in target/classes (test-only ones in
# target/test-classes) and compiles their res/ with the app's through Debian's aapt.
set -euo pipefail
t=target
rm -rf $t/aar/x $t/generated-sources/r $t/assets
mkdir -p $t/aar/x $t/classes $t/test-classes $t/generated-sources/r $t/assets
res=() pkgs=()
for a in $t/aar/test/*.aar; do
  n=$(basename "$a" .aar) d=$t/aar/x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  dest=$t/test-classes
  if [ -e "$t/aar/main/$n.aar" ]; then
    dest=$t/classes
    if [ -d "$d/res" ]; then
      # aapt v1 rejects the <id name="x"/> shorthand
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest" -x 'META-INF/*'
done
# The scrcpy server jar: the placeholder of stubs/, unless a real one stands in src/main/assets.
cp stubs/scrcpy-server.jar $t/assets/
[ -d src/main/assets ] && cp -r src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A $t/assets \
  -F $t/resources.ap_ -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The hand-written R.java stays the app's R.
rm -f $t/generated-sources/r/com/valdetra/adbcenter/R.java
