#!/usr/bin/env bash
# Build step run by Maven before compiling: unpacks the AARs onto the class paths, links the resources
# with Debian's aapt (v1), compiles the R classes it writes and tells Robolectric where the linked
# resources are. The link and the R compile are skipped when nothing they read has changed.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools

unpack() { # list-file classes-dir mark -> prints each unpacked AAR dir
  { tr ':' '\n' < "$1"; echo; } | while read -r aar; do # the list ends without a newline
    [ -n "$aar" ] || continue
    d=$T/aar/$(basename "$aar" .aar)
    if [ ! -f "$d/.done" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
      if [ -d "$d/res" ]; then # aapt v1 reads less than aapt2 does
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
        find "$d/res" -path '*/values*/*.xml' -exec perl -0pi -e 's#(<declare-styleable.*?</declare-styleable>)#my $s=$1; $s=~s{(<attr\b[^>]*>)}{my $a=$1; $a=~s/\s+format="[^"]*"// if $a=~/name="android:/; $a}ge; $s#gse' {} +
        find "$d/res" -path '*/layout*/*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
      fi
      touch "$d/.done"
    fi
    if [ ! -f "$d/.in-$3" ]; then
      for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*'; done
      touch "$d/.in-$3"
    fi
    echo "$d"
  done
}
# the marks above live in target/aar; a cleaned class dir must be filled again
[ -f $T/classes/.aars ] || rm -f $T/aar/*/.in-main
[ -f $T/test-classes/.aars ] || rm -f $T/aar/*/.in-test
unpack $T/aars.txt $T/classes main > $T/aar-dirs.txt
unpack $T/test-aars.txt $T/test-classes test > /dev/null
touch $T/classes/.aars $T/test-classes/.aars

stamp=$( (cat $T/aars.txt; find src/main/res src/main/AndroidManifest.xml -type f -printf '%p %s %T@\n' | sort) | md5sum | cut -d' ' -f1)
if [ "$(cat $T/res.stamp 2>/dev/null)" != "$stamp" ] || [ ! -f $T/resources.ap_ ] || [ ! -f $T/classes/com/valmevan/lestorage/R.class ]; then
  args=(); pkgs=com.alvoza.midialog
  while read -r d; do
    [ -d "$d/res" ] && args+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs="$pkgs:$p"
  done < $T/aar-dirs.txt
  rm -rf $T/r-src; mkdir -p $T/r-src
  aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I $FRAMEWORK \
    -F $T/resources.ap_ -S src/main/res "${args[@]}" -m -J $T/r-src --extra-packages "$pkgs"
  find $T/r-src -name R.java > $T/r-src.txt
  javac -nowarn -encoding UTF-8 -J-Xmx2g -d $T/classes @$T/r-src.txt
  echo "$stamp" > $T/res.stamp
else
  echo "resources unchanged: link and R compile skipped"
fi
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.valmevan.lestorage
PROPS
