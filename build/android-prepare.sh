#!/usr/bin/env bash
# Android steps of the Maven build (run by exec-maven-plugin in generate-sources).
#  1. unpack each AAR that maven-dependency-plugin copied to $AAR_DIR/{main,test}/*.aar
#  2. put the AARs' classes (classes.jar + libs/*.jar) into $CLASSES_DIR (main AARs) or
#     $TEST_CLASSES_DIR (test-only AARs such as androidx.test:monitor), so that javac,
#     kotlinc and surefire see them (Maven puts no AAR on a class path)
#  3. compile the app's res/ with the res/ of every main AAR with Debian's aapt (v1) against
#     Debian's Android 10 framework-res.apk: R.java for the app package and for every library
#     package (same ids) into $GEN_DIR, and a resource apk for Robolectric into $OUT_DIR.
# Needs: bash, unzip (or the JDK's jar), aapt, android-framework-res.
set -euo pipefail

: "${AAPT:=aapt}"
: "${FRAMEWORK_RES:=/usr/share/android-framework-res/framework-res.apk}"
: "${MANIFEST:?}" "${APP_RES:?}" "${AAR_DIR:?}" "${CLASSES_DIR:?}" "${TEST_CLASSES_DIR:?}"
: "${GEN_DIR:?}" "${OUT_DIR:?}"
APP_ASSETS=${APP_ASSETS:-}

die() { echo "android-prepare: $*" >&2; exit 1; }
command -v "$AAPT" >/dev/null 2>&1 || die "'$AAPT' not found: apt-get install -y aapt android-framework-res"
[ -f "$FRAMEWORK_RES" ] || die "$FRAMEWORK_RES missing: apt-get install -y android-framework-res"

# extract ZIP DEST [exclusions...]: unzip when installed (fast), else the JDK's jar (slower)
UNZIP=${UNZIP:-unzip}
if command -v "$UNZIP" >/dev/null 2>&1; then
  extract() { local zip=$1 dest=$2; shift 2; "$UNZIP" -qo "$zip" -d "$dest" -x "$@" || [ $? -eq 11 ]; }
else
  JAR=${JAVA_HOME:+$JAVA_HOME/bin/}jar
  extract() {
    local zip dest=$2 x
    zip=$(cd "$(dirname "$1")" && pwd)/$(basename "$1"); shift 2
    mkdir -p "$dest"; (cd "$dest" && "$JAR" xf "$zip")
    for x in "$@"; do rm -rf "${dest:?}"/$x; done
  }
fi

# unpack AAR_SUBDIR CLASS_DEST: every *.aar into <name>/, its jars into CLASS_DEST
unpack() {
  local src=$AAR_DIR/$1 dest=$2 aar dir jar
  [ -d "$src" ] || return 0
  mkdir -p "$dest"
  for aar in "$src"/*.aar; do
    [ -f "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir"
    extract "$aar" "$dir" 'jni/*'
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && extract "$jar" "$dest" 'META-INF/MANIFEST.MF' 'module-info.class'
    done
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
}
unpack main "$CLASSES_DIR"
unpack test "$TEST_CLASSES_DIR"

# ---- aapt ----
rm -rf "$GEN_DIR"
mkdir -p "$GEN_DIR" "$OUT_DIR"

args=(package -f -m --auto-add-overlay --no-version-vectors
      -M "$MANIFEST" -I "$FRAMEWORK_RES" -J "$GEN_DIR" -F "$OUT_DIR/resources.ap_"
      -S "$APP_RES")
if [ -n "$APP_ASSETS" ] && [ -d "$APP_ASSETS" ]; then args+=(-A "$APP_ASSETS"); fi

# aapt v1 predates some aapt2-era constructs found in AAR values: rewrite them in the unpacked
# copies (target/aars/...) to their aapt v1 equivalents:
#  <id name="x"/>                          -> <item type="id" name="x"/>
#  <attr format="float" name="android:a"/> -> <attr name="android:a"/>  (a framework attr
#                                             listed in a declare-styleable may not be redefined)
#  layouts: ="@id/x" used before its @+id/x -> ="@+id/x" (aapt2 allows forward references)
normalize_res() {
  find "$1" -path '*/values*' -name '*.xml' -type f -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g'
  #  ="@id/x" before the @+id/x that declares it (aapt2 allows forward references) -> ="@+id/x"
  find "$1" -path '*/layout*' -name '*.xml' -type f -print0 | xargs -0 -r sed -i -E \
    -e 's#="@id/#="@+id/#g'
}

# AARs whose res/ and R are left out (classes only): the pre-AndroidX support library, here
# only for graphview's ViewCompat/EdgeEffectCompat; its res clash with androidx.core's
CLASSES_ONLY_RE=${CLASSES_ONLY_RE:-'^(com\.android\.support|android\.arch)\.'}

declare -A libsyms=()   # library package -> its R.txt files
for d in "$AAR_DIR"/main/*/; do
  d=${d%/}
  [ -f "$d/AndroidManifest.xml" ] || continue
  if [[ $(basename "$d") =~ $CLASSES_ONLY_RE ]]; then continue; fi
  if [ -d "$d/res" ]; then normalize_res "$d/res"; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then args+=(-S "$d/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  # a library whose R.txt is empty has no resources and never reads an R class
  if [ -n "$pkg" ] && [ -s "$d/R.txt" ]; then libsyms[$pkg]+="$d/R.txt "; fi
done
# EXTRA_R="pkg=R.txt ...": R classes of the app's own library packages (com.lorsara.util.connect2)
for x in ${EXTRA_R:-}; do libsyms[${x%%=*}]+="${x#*=} "; done
args+=(--output-text-symbols "$OUT_DIR")

printf '%q ' "$AAPT" "${args[@]}" > "$OUT_DIR/aapt-command.txt"
"$AAPT" "${args[@]}"

# R.java of each library package: the symbols of its own R.txt with the ids aapt gave them in
# the app, as final constants (like the R classes an app module compiles against). One full R (the app's)
# plus small ones keeps javac fast; aapt --extra-packages would write the full R ~40 times.
for pkg in "${!libsyms[@]}"; do
  out=$GEN_DIR/${pkg//.//}/R.java
  mkdir -p "$(dirname "$out")"
  # shellcheck disable=SC2086
  sort -u ${libsyms[$pkg]} | awk -v pkg="$pkg" '
    FNR == NR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; next }
    {
      k = $2 " " $3
      if (!(k in val)) { missing++; next }   # an old AAR lists symbols of its build-time deps
      if (!($2 in body)) order[++n] = $2
      body[$2] = body[$2] sprintf("    public static final %s %s = %s;\n", $1, $3, val[k])
    }
    END {
      printf "/* generated by build/android-prepare.sh from R.txt; do not edit */\n"
      printf "package %s;\n\npublic final class R {\n", pkg
      for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
      printf "}\n"
      if (missing) printf "android-prepare: %s: %d symbols of its R.txt are not in the app (skipped)\n", pkg, missing > "/dev/stderr"
    }' "$OUT_DIR/R.txt" - > "$out"
done
echo "android-prepare: aapt made the app R.java + R.java for ${#libsyms[@]} library packages, and $OUT_DIR/resources.ap_"
