#!/usr/bin/env bash
# Android glue for a plain Maven build. Needs: apt-get install aapt android-framework-res unzip
#   bash android.sh jars      before mvn: once per machine, and again whenever dependencies change
#   bash android.sh aapt CP   run by maven-antrun-plugin (generate-sources) with the test class path
set -euo pipefail
cd "$(dirname "$0")"
case $1 in
jars) # Maven finds no .jar for AAR-only artifacts: store each AAR's classes.jar as that .jar in the local
      # repository (.mvn/aar-as-jar makes <type>aar</type> mean that .jar too).
  missing=$(mvn -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve 2>&1 \
    | sed -n 's/.*Could not resolve dependencies for project [^ ]* //p' | grep -oE '[^ ,:]+:[^ ,:]+:jar:[^ ,:]+' | sort -u || true)
  [ -n "$missing" ] || exit 0
  tmp=$(mktemp -d)   # fetch the .aar files with a POM outside this project (no .mvn there: aar means .aar)
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
    for c in $missing; do IFS=: read -r g a _ v <<<"$c"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done; echo '</dependencies></project>'; } > "$tmp/pom.xml"
  mvn -B -q -f "$tmp/pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath -Dmdep.outputFile="$tmp/aars"
  for aar in $(tr : ' ' < "$tmp/aars"); do unzip -p "$aar" classes.jar > "${aar%.aar}.jar"; done
  rm -rf "$tmp" ;;
aapt) # Link app + AAR resources and assets: R.java for the app and each AAR package, and the resources APK for Robolectric
  out=target/android; rm -rf $out; mkdir -p $out/r
  res=(); pkgs=()
  for jar in ${2//:/ }; do aar=${jar%.jar}.aar; [ -f "$aar" ] || continue
    d=$out/aar/$(basename "$aar" .aar); mkdir -p "$d"; unzip -qqo "$aar" AndroidManifest.xml 'res/*' -d "$d" || true
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    [ ! -d "$d/res" ] || res+=(-S "$d/res")
    unzip -qqo "$aar" 'assets/*' -d $out 2>/dev/null || true   # AAR assets (pdfbox-android's fonts and tables)
  done
  mkdir -p $out/assets
  # Debian's aapt is aapt1 from Android 10: rewrite the aapt2 shorthand <id name=".."/>, drop android:lStar (API 31)
  find $out/aar -path '*/res/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)" ?/>#<item name="\1" type="id"/>#; /android:lStar/d' {} +
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -A $out/assets --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
    -J $out/r -F $out/resources.ap_
  mkdir -p target/classes && javac -nowarn -d target/classes $(find $out/r -name R.java) ;;
esac
