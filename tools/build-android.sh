#!/usr/bin/env bash
# The Android build steps Maven has no plugin for. Maven runs it in generate-sources (exec-maven-plugin),
# after maven-dependency-plugin copied the AARs to target/aars/{main,test}.
#   1. unpack each AAR; merge its classes.jar (+ libs/*.jar) into target/classes (test AARs: target/test-classes)
#   2. merge library manifests into the app's (tools/MergeManifest.java); aapt 1: app res + AAR res (overlays) against API 29 framework-res -> resources.ap_, R.txt, app R.java
#   3. R.java for every library package that has an R.txt (only its own symbols, app's final ids)
#   4. Robolectric's com/android/tools/test_config.properties
#   5. stand-in native library target/jni/libstore.so (gcc) for System.loadLibrary("store")
# Needs: apt-get install aapt android-framework-res unzip gcc
set -euo pipefail
BASE="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
T="${1:-$BASE/target}"
MAIN="$BASE/src/main"
APP_MANIFEST="$MAIN/AndroidManifest.xml"
MANIFEST="$T/aapt/AndroidManifest.xml"   # merged: app + library manifests
FW="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
JAVA_HOME="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
for tool in aapt unzip gcc; do
  command -v "$tool" >/dev/null || { echo "build-android.sh: $tool missing (apt-get install aapt android-framework-res unzip gcc)" >&2; exit 1; }
done
[ -f "$FW" ] || { echo "build-android.sh: $FW missing (apt-get install android-framework-res)" >&2; exit 1; }

pkg_of() { grep -o ' package="[^"]*"' "$1" | head -1 | sed 's/.*="\(.*\)"/\1/'; }
APP_PKG="$(pkg_of "$APP_MANIFEST")"

# ---- 1. AARs -> classes -------------------------------------------------------------------
# (runs in generate-sources: nothing has been compiled or copied into the class dirs yet, so start them afresh)
unpack() { # scope class-dir
  rm -rf "$T/aar/$1" "$2"; mkdir -p "$T/aar/$1" "$2"
  local f d j
  for f in "$T/aars/$1"/*.aar; do
    [ -e "$f" ] || continue
    d="$T/aar/$1/$(basename "$f" .aar)"
    unzip -q -o "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$2"
    done
  done
  return 0
}
unpack main "$T/classes"
unpack test "$T/test-classes"

# ---- 2. merged manifest, resources with aapt 1 ----------------------------------------------
mkdir -p "$T/aapt"
"$JAVA_HOME/bin/java" "$BASE/tools/MergeManifest.java" "$MANIFEST" "$APP_MANIFEST" "$T"/aar/main/*/AndroidManifest.xml
RES=(-S "$MAIN/res")
for d in "$T"/aar/main/*/; do
  [ -d "$d/res" ] || continue
  # aapt2-era XML that aapt 1 rejects: <id name="x"/> shorthand, and format= on android: attrs in styleables
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' {} +
  RES+=(-S "${d%/}/res")
done
# aapt 1 cannot forward-reference an id declared later with @+id (aapt2 can; material's layouts and
# likely the app's do), and public.xml ids must be values: declare every @+id name of app + AAR res as a value.
mkdir -p "$T/aapt/ids/values" "$T/aapt/sym"
{ echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_.]+' "$MAIN/res" "$T"/aar/main/*/res 2>/dev/null | sed 's#@+id/##' | sort -u |
    sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > "$T/aapt/ids/values/ids.xml"
RES+=(-S "$T/aapt/ids")
ASSETS=(); [ -d "$MAIN/assets" ] && ASSETS=(-A "$MAIN/assets")
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FW" "${RES[@]}" "${ASSETS[@]}" \
  -J "$T/generated-sources/r" --output-text-symbols "$T/aapt/sym" -F "$T/aapt/resources.ap_"

# ---- 3. library R classes: the symbols in each AAR's R.txt, with the app's ids ---------------
declare -A RTXT=()
for d in "$T"/aar/main/*/; do
  [ -s "$d/R.txt" ] || continue
  pkg="$(pkg_of "$d/AndroidManifest.xml")"
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && RTXT[$pkg]+=" ${d}R.txt"
done
for pkg in "${!RTXT[@]}"; do
  out="$T/generated-sources/r/${pkg//.//}/R.java"
  mkdir -p "$(dirname "$out")"
  # shellcheck disable=SC2086
  awk -v pkg="$pkg" '
    FILENAME == ARGV[1] { app[$2 " " $3] = $0; next }
    { k = $2 " " $3
      if (k in done) next
      if (!(k in app)) { missing++; next }
      done[k] = 1; split(app[k], f, " "); t = f[2]
      if (f[1] == "int[]") { v = app[k]; sub(/^[^{]*/, "", v); line = "public static final int[] " f[3] " = " v ";" }
      else line = "public static int " f[3] " = " f[4] ";"
      if (!(t in body)) order[++n] = t
      body[t] = body[t] "    " line "\n" }
    END {
      print "package " pkg ";"; print "public final class R {"
      for (i = 1; i <= n; i++) { print "  public static final class " order[i] " {"; printf "%s", body[order[i]]; print "  }" }
      print "}"
      if (missing) print "build-android.sh: " pkg ": " missing " R.txt symbols not in the app table" > "/dev/stderr" }
  ' "$T/aapt/sym/R.txt" ${RTXT[$pkg]} > "$out"
done

# ---- 4. Robolectric config (read from the test class path) ----------------------------------
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$T/aapt/resources.ap_
android_custom_package=$APP_PKG
EOF

# ---- 5. stand-in for the app's native library ----------------------------------------------
mkdir -p "$T/jni"
for c in "$BASE"/stubs/native/*.c; do
  [ -e "$c" ] || continue
  gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o "$T/jni/lib$(basename "$c" .c).so" "$c"
done
echo "build-android.sh: $(ls "$T"/aar/main | wc -l) AARs, R for $APP_PKG + $(find "$T/generated-sources/r" -name R.java | wc -l) packages, $T/aapt/resources.ap_"
