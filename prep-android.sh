#!/usr/bin/env bash
# prep-android.sh - run once before `mvn test` (and again whenever android-aars.txt changes).
#
#  1. makes sure Debian's aapt + android-framework-res (and unzip) are installed;
#  2. fetches every AAR listed in android-aars.txt with ONE Maven call (dependency:copy);
#  3. unpacks them into android-libs/lib/<group>.<artifact>/, normalises their res/ for aapt 1;
#  4. merges all classes.jar (+ libs/*.jar) into android-libs/aar-classes.jar, which the pom puts
#     on the compile and test class path (system scope);
#  5. writes android-libs/res-dirs.txt, assets-dirs.txt and extra-packages.txt for aapt-link.sh.
#
# Idempotent: skips everything when android-libs/.stamp matches android-aars.txt + this script.
# Extra arguments are passed to mvn (e.g. -Dmaven.repo.local=/some/repo).
set -euo pipefail
cd "$(dirname "$0")"
LIST=android-aars.txt
OUT=android-libs
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk

# ---- 1. tools ---------------------------------------------------------------------------------
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK_RES" ] || ! command -v unzip >/dev/null; then
  if [ "$(id -u)" = 0 ]; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get install -y -q aapt android-framework-res unzip >/dev/null \
      || { apt-get update -q >/dev/null && apt-get install -y -q aapt android-framework-res unzip >/dev/null; }
  else
    echo "prep-android: need 'aapt', 'android-framework-res' and 'unzip' (apt-get install aapt android-framework-res unzip)" >&2
    exit 1
  fi
fi

stamp=$(cat "$LIST" "$0" $(ls android-extra-packages.txt 2>/dev/null) | sha256sum | cut -d' ' -f1)
if [ -f "$OUT/.stamp" ] && [ "$(cat "$OUT/.stamp")" = "$stamp" ] && [ -f "$OUT/aar-classes.jar" ]; then
  exit 0
fi
rm -rf "$OUT"
mkdir -p "$OUT/aar" "$OUT/lib" "$OUT/classes"

mapfile -t COORDS < <(sed -e 's/#.*//' -e 's/[[:space:]]//g' "$LIST" | grep -v '^$')

# ---- 2. fetch all AARs with one Maven run ------------------------------------------------------
{
  echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
  echo '<groupId>local.android</groupId><artifactId>fetch-aars</artifactId><version>1</version><packaging>pom</packaging>'
  echo '<build><plugins><plugin><groupId>org.apache.maven.plugins</groupId><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version>'
  echo '<executions><execution><id>fetch</id><phase>validate</phase><goals><goal>copy</goal></goals><configuration>'
  echo "<outputDirectory>\${project.basedir}/aar</outputDirectory><prependGroupId>true</prependGroupId><artifactItems>"
  for c in "${COORDS[@]}"; do
    IFS=: read -r g a v <<<"$c"
    echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type></artifactItem>"
  done
  echo '</artifactItems></configuration></execution></executions></plugin></plugins></build></project>'
} > "$OUT/fetch-pom.xml"
mvn -B -q -Dstyle.color=never -f "$OUT/fetch-pom.xml" validate "$@"

# ---- 3. unpack + normalise, in list order (= resource precedence) -------------------------------
: > "$OUT/res-dirs.txt"; : > "$OUT/assets-dirs.txt"; : > "$OUT/extra-packages.txt"
for c in "${COORDS[@]}"; do
  IFS=: read -r g a v <<<"$c"
  d="$OUT/lib/$g.$a"
  mkdir -p "$d"
  unzip -q -o "$OUT/aar/$g.$a-$v.aar" -d "$d"
  if [ -d "$d/res" ]; then
    # aapt 1 (Debian, Android 10) cannot read some things newer AGP versions write into AARs:
    #  a) <id name="x"/>  ->  <item type="id" name="x"/>                     (lifecycle 2.3, savedstate 1.1)
    #  b) <attr format=".." name="android:x"/> inside declare-styleable: drop the format, the
    #     framework already defines it ("Attribute android:alpha has already been defined")
    #                                                                          (constraintlayout 2.0)
    #  c) forward references "@id/x" to ids declared later in the same file -> "@+id/x"
    #                                                                          (material 1.4 timepicker, materialdrawer 6.1)
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    # resource qualifiers newer than API 29 would reference framework attrs aapt cannot see
    newer=$(ls "$d/res" | grep -E -- '-v(3[0-9]|[4-9][0-9])($|-)' || true)
    if [ -n "$newer" ]; then echo "prep-android: WARNING $c has $newer (API > 29): dropped" >&2; (cd "$d/res" && rm -rf $newer); fi
    echo "$d/res" >> "$OUT/res-dirs.txt"
  fi
  if [ -d "$d/assets" ]; then echo "$d/assets" >> "$OUT/assets-dirs.txt"; fi
  # ---- 4. classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -q -o "$j" -d "$OUT/classes"; fi; done
done
rm -f "$OUT/classes/META-INF/MANIFEST.MF"
# ---- 5. which library R classes does the library code read? (constant-pool names like
# androidx/appcompat/R$styleable). aapt writes one full R class per --extra-packages entry
# (~2 MB of source each), so only those referenced get one. Add a package by hand to
# android-extra-packages.txt if the app's own code names a library R class that no library does.
{ grep -r -a -o -h -E '[A-Za-z0-9_/]+/R\$[a-z]+' "$OUT/classes" --include='*.class' | sed 's/\$.*//' \
    | grep -v '^android/R$' | sed -e 's#/R$##' -e 's#/#.#g'
  if [ -f android-extra-packages.txt ]; then sed -e 's/#.*//' -e 's/[[:space:]]//g' android-extra-packages.txt; fi
} | grep -v '^$' | LC_ALL=C sort -u | paste -sd: > "$OUT/extra-packages.txt"
jar --create --file "$OUT/aar-classes.jar" -C "$OUT/classes" .
rm -rf "$OUT/classes"
echo "$stamp" > "$OUT/.stamp"
echo "prep-android: ${#COORDS[@]} AARs -> $OUT/aar-classes.jar, $(wc -l < "$OUT/res-dirs.txt") res dirs, R packages: $(cat "$OUT/extra-packages.txt")"
