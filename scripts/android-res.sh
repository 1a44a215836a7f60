#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources).
# usage: android-res.sh <basedir> <buildDir>
#  1. explodes every AAR copied by maven-dependency-plugin into target/aars/{main,test}
#  2. merges each AAR's classes.jar (+ libs/*.jar) into target/classes (main) or
#     target/test-classes (test-only AARs such as androidx.test:monitor)
#  3. runs Debian aapt (v1) over src/main/res + every AAR's res/ -> R.java + resource apk
#  4. writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail

BASE=$(cd "$1" && pwd)
OUT=$2
mkdir -p "$OUT"
OUT=$(cd "$OUT" && pwd)
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)

EXP=$OUT/aar-exploded
GEN=$OUT/generated-sources/r
TCFG=$OUT/generated-test-resources/robolectric
APK=$OUT/resources.ap_
rm -rf "$EXP" "$GEN" "$TCFG"
mkdir -p "$EXP" "$GEN" "$TCFG/com/android/tools" "$OUT/classes" "$OUT/test-classes"

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

res_args=()
extra_pkgs=()
used_rtxt=()      # R.txt of AARs whose res/ goes to aapt
skipped_rtxt=()   # R.txt of AARs whose res/ is left out

# Classes merged by the previous run are removed first, so a changed dependency version
# leaves no stale classes behind in target/classes (no `mvn clean` needed).
MERGED=$OUT/aar-merged-files.txt
if [ -f "$MERGED" ]; then (cd "$OUT" && xargs -d '\n' rm -f < "$MERGED"); fi
: > "$MERGED"
merge_jar() { # $1 jar, $2 class dir under $OUT
  unzip -qq -o "$1" -d "$2"
  unzip -Z1 "$1" | grep -v '/$' | sed "s#^#${2#"$OUT"/}/#" >> "$MERGED"
}

explode() { # $1 = dir with *.aar, $2 = class output dir, $3 = take res (yes/no)
  local aar name d pkg j
  shopt -s nullglob
  for aar in "$1"/*.aar; do
    name=$(basename "$aar" .aar)
    d=$EXP/$name
    mkdir -p "$d"
    unzip -qq -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && merge_jar "$d/classes.jar" "$2"
    for j in "$d"/libs/*.jar; do merge_jar "$j" "$2"; done
    [ "$3" = yes ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      case "$name" in
        # androidx twins of the support libs (pulled in by Play services 17+/Firebase 20)
        # re-declare the same styleable attrs; aapt v1 rejects them ("already defined with
        # incompatible format"). Their res/ is left out; their R class is still generated
        # from the merged table (same resource names), missing ids are added below.
        androidx.*) skipped_rtxt+=("$d/R.txt") ;;
        *) res_args+=(-S "$d/res"); used_rtxt+=("$d/R.txt") ;;
      esac
    fi
    # a library needs its own R class when its R.txt lists anything (even if its res/ is empty)
    if [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && { [ -s "$d/R.txt" ] || [ -d "$d/res" ]; }; then
      extra_pkgs+=("$pkg")
    fi
  done
  shopt -u nullglob
}

explode "$OUT/aars/main" "$OUT/classes" yes
explode "$OUT/aars/test" "$OUT/test-classes" no
# jar signatures / manifests / module descriptors must not end up in the class dirs
for c in "$OUT/classes" "$OUT/test-classes"; do
  rm -f "$c"/META-INF/MANIFEST.MF "$c"/META-INF/*.SF "$c"/META-INF/*.RSA "$c"/META-INF/*.DSA "$c"/module-info.class
done

# stand-ins: a class in src/main/java or stubs/android that an AAR also brings wins (the AAR's copy is removed)
for src in "$BASE/src/main/java" "$BASE/stubs/android"; do
  [ -d "$src" ] || continue
  (cd "$src" && find . -name '*.java' | sed 's#^\./#classes/#; s#\.java$#.class#') \
    | grep -Fx -f - "$MERGED" | while IFS= read -r cls; do
      echo "android-res.sh: stand-in ${cls#classes/} replaces the AAR class"
      rm -f "$OUT/$cls" "$OUT/${cls%.class}"\$*.class
    done || true
done

# ids that only the skipped androidx res/ declare (so androidx.*.R has every id field)
if [ ${#skipped_rtxt[@]} -gt 0 ]; then
  XRES=$OUT/aar-extra-res
  mkdir -p "$XRES/values"
  {
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    awk 'NR==FNR { if ($2=="id") have[$3]=1; next } $2=="id" && !($3 in have) && !seen[$3]++ { printf "    <item type=\"id\" name=\"%s\"/>\n", $3 }' \
      <(cat "${used_rtxt[@]}" /dev/null) "${skipped_rtxt[@]}"
    echo '</resources>'
  } > "$XRES/values/androidx_extra_ids.xml"
  res_args+=(-S "$XRES")
fi

extra=$(printf '%s\n' "${extra_pkgs[@]}" | sort -u | paste -sd: -)
assets=()
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")

set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  -S "$BASE/src/main/res" "${res_args[@]}" \
  "${assets[@]}" \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$APK"
set +x

cat > "$TCFG/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$APP_PKG
EOF
echo "android-res.sh: $(find "$GEN" -name R.java | wc -l) R.java files, apk $(stat -c %s "$APK") bytes"
