#!/usr/bin/env bash
# Android build steps Maven cannot do by itself (called from maven-antrun-plugin in generate-sources):
#  1. unpack every AAR copied by maven-dependency-plugin (target/aar/{main,test}/*.aar) into target/aars/{main,test}/<name>/
#  2. put the AARs' classes (classes.jar + libs/*.jar) into target/classes (main) or target/test-classes (test-only AARs)
#  3. aapt (v1, Debian): app res + every AAR res/ (overlays) -> target/resources.ap_, and R.java for the app package
#     and for each AAR package that has resources (same IDs) -> target/generated-sources/r
# usage: android.sh <project.basedir> <project.build.directory> <framework-res.apk>
set -euo pipefail
BASE=$1; OUT=$2; FW=$3
mkdir -p "$OUT"
# public android:attr names of the framework aapt compiles against (Debian's is API 29)
FWATTRS="$OUT/framework-public-attrs.txt"
[ -s "$FWATTRS" ] || aapt dump resources "$FW" | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\): flags=0x40000000.*/\1/p' > "$FWATTRS"
for kind in main test; do
  [ "$kind" = main ] && classes="$OUT/classes" || classes="$OUT/test-classes"
  mkdir -p "$classes"
  for aar in "$OUT/aar/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$OUT/aars/$kind/$(basename "$aar" .aar)"
    if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || [ $? -eq 11 ]  # 11 = a pattern matched nothing
      # make AAPT2-era library values digestible for aapt v1 + an API 29 framework:
      #  <id name="x"/> -> <item type="id" name="x"/>;
      #  a styleable entry <attr name="android:X"/> for an attr the framework lacks becomes the local attr android_X
      #  (R.styleable.<S>_android_X keeps its name, so library code still links; it just never gets a value, as on
      #  a device older than X); style items setting such attrs are dropped
      if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
          BEGIN { open(my $f, "<", "'"$FWATTRS"'") or die; %ok = map { $_ => 1 } split /\n/, do { local $/; <$f> }; }
          s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
          s{<attr name="android:(\w+)"\s*/>}{$ok{$1} ? $& : "<attr name=\"android_$1\" format=\"reference|string|integer|float|boolean|color|dimension|fraction\"/>"}ge;
          s{\s*<item name="android:(\w+)"[^>]*>.*?</item>}{$ok{$1} ? $& : ""}gse;'
      fi
      touch "$dir/.done"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qq -o "$jar" -d "$classes"
    done
  done
done

# Manifest for Robolectric = app manifest + the <activity> entries of test-only AARs (e.g. ui-test-manifest's
# androidx.activity.ComponentActivity, needed by createComposeRule()). In binary-resources mode Robolectric builds its
# PackageManager from the *compiled* manifest inside resources.ap_, so aapt below compiles this one.
mkdir -p "$OUT/test-manifest"
acts=$(for m in "$OUT"/aars/test/*/AndroidManifest.xml; do
  [ -f "$m" ] && perl -0ne 'print "        $1\n" while /(<activity\b(?:[^>]*?\/>|[^>]*>.*?<\/activity>))/gs' "$m"
done)
ACTS="$acts" perl -0pe 's{(\s*)</application>}{\n$ENV{ACTS}$1</application>}' "$BASE/src/main/AndroidManifest.xml" \
  > "$OUT/test-manifest/AndroidManifest.xml"

GEN="$OUT/generated-sources/r"; TGEN="$OUT/generated-test-sources/r"
rm -rf "$GEN" "$TGEN"; mkdir -p "$GEN" "$TGEN"
res_args=(-S "$BASE/src/main/res")
pkgs=(); test_pkgs=()
for kind in main test; do
  for dir in "$OUT/aars/$kind"/*/; do
    [ -d "$dir/res" ] || continue
    # skip AARs whose res/ holds nothing but empty <resources/> files
    if [ -z "$(find "$dir/res" -type f ! -path '*/values*' | head -1)" ] &&
       ! grep -rqE '<(item|attr|string|dimen|color|style|declare-styleable|integer|bool|array|string-array|integer-array|plurals|fraction|public)[ >/]' "$dir/res"; then
      continue
    fi
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    res_args+=(-S "$dir/res")
    if [ $kind = main ]; then pkgs+=("$pkg"); else test_pkgs+=("$pkg"); fi
  done
done
all_pkgs=("${pkgs[@]}" "${test_pkgs[@]}")
extra=$(IFS=:; echo "${all_pkgs[*]}")
echo "aapt: ${#all_pkgs[@]} AAR res dirs; R.java for com.ixrovio.android + $extra"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$OUT/test-manifest/AndroidManifest.xml" "${res_args[@]}" -I "$FW" \
  -J "$GEN" --extra-packages "$extra" -F "$OUT/resources.ap_"
# R classes of test-only AARs are compiled with the tests
for pkg in "${test_pkgs[@]}"; do
  d=${pkg//.//}; mkdir -p "$TGEN/$d"; mv "$GEN/$d/R.java" "$TGEN/$d/R.java"
done
