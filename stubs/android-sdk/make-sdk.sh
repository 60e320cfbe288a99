#!/usr/bin/env bash
# Lays out a stand-in Android SDK in the folder $1, for the example's build: Debian has no Android
# platform, so platforms/android-23/android.jar is compiled from the stub sources in src/ (plus the
# resource table and manifest of Debian's framework-res.apk, which aapt needs); build-tools/29.0.3
# links to Debian's build tools. Does nothing when the folder already holds the platform.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
sdk=$1
platform=$sdk/platforms/android-23
[ -f "$platform/android.jar" ] && exit 0

mkdir -p "$platform" "$sdk/build-tools"
ln -sfn /usr/lib/android-sdk/build-tools/29.0.3 "$sdk/build-tools/29.0.3"

classes=$(mktemp -d)
javac -nowarn -Xlint:-options -source 7 -target 7 -bootclasspath "$classes" -d "$classes" \
    $(find "$here/src" -name '*.java')
(cd "$classes" && unzip -q /usr/share/android-framework-res/framework-res.apk resources.arsc AndroidManifest.xml \
    && jar cf0 "$platform/android.jar.part" . && mv "$platform/android.jar.part" "$platform/android.jar")
rm -rf "$classes"

printf '%s\n' 'Pkg.Desc=Android SDK Platform 23' 'Pkg.Revision=1' 'AndroidVersion.ApiLevel=23' \
    'Platform.Version=6.0' 'Layoutlib.Api=15' 'Layoutlib.Revision=1' > "$platform/source.properties"
printf '%s\n' 'ro.build.version.sdk=23' 'ro.build.version.release=6.0' 'ro.build.version.codename=REL' \
    > "$platform/build.prop"
cat > "$platform/package.xml" <<'XML'
<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
<ns2:repository xmlns:ns2="http://schemas.android.com/repository/android/common/01"
                xmlns:ns5="http://schemas.android.com/sdk/android/repo/repository2/01">
  <localPackage path="platforms;android-23" obsolete="false">
    <type-details xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:type="ns5:platformDetailsType">
      <api-level>23</api-level><layoutlib api="15"/>
    </type-details>
    <revision><major>1</major></revision>
    <display-name>Android SDK Platform 23</display-name>
  </localPackage>
</ns2:repository>
XML
