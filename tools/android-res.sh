#!/usr/bin/env bash
# Android part of the Maven build, run by exec-maven-plugin in generate-sources after
# maven-dependency-plugin has copied the AARs to target/aar.
# Uses Debian's aapt2 (package aapt) linked against Debian's framework-res.apk (API 29, package
# android-framework-res): both exist for amd64 and arm64 (Google's aapt2 is x86_64-only).
#   - every AAR's classes.jar (and libs/*.jar) is unzipped into target/classes
#   - AAR res + src/main/res are compiled and linked once (aapt2) into target/res/resources.ap_
#     (with src/main/assets), ids pinned to the hand-written R.java via --stable-ids and checked
#   - R classes of the libraries (their R.txt symbols, final values) are compiled into target/classes
#   - com/android/tools/test_config.properties tells Robolectric where the apk and manifest are
# Usage: android-res.sh <app package> [javac]
#   env AAPT2 (default: aapt2 on PATH), FRAMEWORK_RES (default: Debian's framework-res.apk)
set -euo pipefail
PKG=$1 JAVAC=${2:-javac}
A=${AAPT2:-aapt2} FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
T=$PWD/target R=$PWD/target/res
command -v "$A" >/dev/null && [ -f "$FRAMEWORK_RES" ] && command -v unzip >/dev/null || {
  echo "android-res: needs aapt2, $FRAMEWORK_RES and unzip: apt-get install aapt android-framework-res unzip" >&2
  exit 1; }
rm -rf "$R"; mkdir -p "$R/aar" "$R/flat" "$R/java" "$T/classes" "$T/test-classes/com/android/tools"

LIBS=() ASSETS=()
[ -d src/main/assets ] && ASSETS+=(-A src/main/assets)
for aar in "$T"/aar/*.aar; do
  n=$(basename "$aar" .aar); d=$R/aar/$n
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    "$A" compile --dir "$d/res" -o "$R/flat/$n.zip"; LIBS+=(-R "$R/flat/$n.zip")
  fi
  [ -d "$d/assets" ] && ASSETS+=(-A "$d/assets")
done

"$A" compile --dir src/main/res -o "$R/app.zip"
sed "s/\${applicationId}/$PKG/g" src/main/AndroidManifest.xml > "$R/AndroidManifest.xml"

# hand-written R.java -> R.txt format ("int TYPE NAME 0x..", "int[] styleable NAME { 0x.., .. }")
awk 'function hex(x) { if (x ~ /^0[xX]/) { x = tolower(substr(x, 3)); while (length(x) < 8) x = "0" x; return "0x" x }
                       return sprintf("0x%08x", x) }
  /class [a-z]+ *\{/ { match($0, /class [a-z]+/); type = substr($0, RSTART + 6, RLENGTH - 6) }
  /static (final )?int\[\]/ { arr = 1; buf = "" }
  arr { buf = buf " " $0; if ($0 !~ /\}/) next; arr = 0
        name = buf; sub(/.*int\[\] */, "", name); sub(/[ =].*/, "", name)
        v = buf; sub(/.*\{/, "", v); sub(/\}.*/, "", v); k = split(v, a, /[ ,\t]+/); out = ""
        for (i = 1; i <= k; i++) if (a[i] != "") out = out (out == "" ? " " : ", ") hex(a[i])
        print "int[] " type " " name " {" out " }"; next }
  /static (final )?int [A-Za-z0-9_]+ *=/ { s = $0; sub(/.*static (final )?int /, "", s); split(s, kv, /[ =;]+/)
        print "int " type " " kv[1] " " (type == "styleable" ? kv[2] : hex(kv[2])) }' \
  "src/main/java/${PKG//.//}/R.java" > "$R/R.java.txt"
# --stable-ids wants real names: R.java turns "Theme.App" into Theme_App, so map back from the res xml
DOTTED=$(cat src/main/res/values*/*.xml 2>/dev/null | grep -oE ' name="[A-Za-z0-9_]+\.[A-Za-z0-9_.]+"' | cut -d'"' -f2 | tr '\n' ' ' || true)
awk -v pkg="$PKG" -v dotted="$DOTTED" '
  BEGIN { n = split(dotted, d, " "); for (i = 1; i <= n; i++) { m = d[i]; gsub(/\./, "_", m); real[m] = d[i] } }
  $1 == "int" && $2 != "styleable" { print pkg ":" $2 "/" ($3 in real ? real[$3] : $3) " = " $4 }' \
  "$R/R.java.txt" > "$R/stable-ids.txt"

"$A" link -o "$R/resources.ap_" -I "$FRAMEWORK_RES" --manifest "$R/AndroidManifest.xml" \
  --auto-add-overlay --stable-ids "$R/stable-ids.txt" "${LIBS[@]}" -R "$R/app.zip" "${ASSETS[@]}" \
  --output-text-symbols "$R/R.txt"

# every id/styleable in R.java must be what aapt2 assigned
awk 'FNR == NR { k = $1 " " $2 " " $3; $1 = $2 = $3 = ""; gsub(/ /, ""); have[k] = $0; next }
  { k = $1 " " $2 " " $3; $1 = $2 = $3 = ""; gsub(/ /, ""); v = $0
    if (!(k in have)) { print "android-res: warning: R.java has " k ", no such resource" > "/dev/stderr" }
    else if (have[k] != v) { print "android-res: R.java " k " = " v ", aapt2 assigned " have[k] > "/dev/stderr"; bad = 1 } }
  END { exit bad }' "$R/R.txt" "$R/R.java.txt"

# R classes for the libraries: each AAR R.txt's symbols, with the final values from the linked R.txt
for d in "$R"/aar/*/; do
  [ -s "$d/R.txt" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  cat "$d/R.txt" >> "$R/java/$p.txt"
done
for f in "$R"/java/*.txt; do
  p=$(basename "$f" .txt); mkdir -p "$R/java/${p//.//}"
  awk -v pkg="$p" '
    FNR == NR { k = $2 " " $3; v = $0; if ($1 == "int[]") sub(/^[^{]*/, "", v); else v = $4; val[k] = v; next }
    !(($2 " " $3) in val) || seen[$2 " " $3]++ { next }
    { if (!($2 in body)) order[++n] = $2
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " val[$2 " " $3] ";\n" }
    END { print "package " pkg ";\npublic final class R {"
          for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
          print "}" }' "$R/R.txt" "$f" > "$R/java/${p//.//}/R.java"
done
"$JAVAC" -nowarn -encoding UTF-8 -d "$T/classes" $(find "$R/java" -name R.java)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$R/AndroidManifest.xml
android_resource_apk=$R/resources.ap_
android_custom_package=$PKG
PROPS
