#!/bin/bash
# Unpacks the androidx AARs, fetched flat as Maven cannot resolve their POMs, and makes R and the resources with aapt.
set -e
T=target; A=$T/aar
# androidx. is put before each group but org.* and javax.*
LIBS="activity:activity:1.9.3 activity:activity-compose:1.9.3 annotation:annotation-experimental:1.4.1
annotation:annotation-jvm:1.8.1:jar arch.core:core-common:2.2.0:jar arch.core:core-runtime:2.2.0
collection:collection-jvm:1.4.4:jar compose.animation:animation-android:1.7.6
compose.animation:animation-core-android:1.7.6 compose.foundation:foundation-android:1.7.6
compose.foundation:foundation-layout-android:1.7.6 compose.material:material-icons-core-android:1.7.6
compose.material:material-ripple-android:1.7.6 compose.material3:material3-android:1.3.1
compose.runtime:runtime-android:1.7.6 compose.runtime:runtime-saveable-android:1.7.6
compose.ui:ui-android:1.7.6 compose.ui:ui-geometry-android:1.7.6 compose.ui:ui-graphics-android:1.7.6
compose.ui:ui-text-android:1.7.6 compose.ui:ui-unit-android:1.7.6 compose.ui:ui-util-android:1.7.6
compose.ui:ui-test-android:1.7.6 compose.ui:ui-test-junit4-android:1.7.6
concurrent:concurrent-futures:1.2.0:jar core:core:1.13.1 core:core-ktx:1.13.1
customview:customview-poolingcontainer:1.0.0 emoji2:emoji2:1.3.0 graphics:graphics-path:1.0.1
lifecycle:lifecycle-common-jvm:2.8.7:jar lifecycle:lifecycle-livedata-core:2.8.7
lifecycle:lifecycle-runtime-android:2.8.7 lifecycle:lifecycle-runtime-compose-android:2.8.7
lifecycle:lifecycle-viewmodel-android:2.8.7 lifecycle:lifecycle-viewmodel-compose-android:2.8.7
lifecycle:lifecycle-viewmodel-savedstate:2.8.7 navigation:navigation-common:2.8.5
navigation:navigation-runtime:2.8.5 navigation:navigation-compose:2.8.5 savedstate:savedstate:1.2.1
tracing:tracing:1.1.0 test:core:1.7.0 test:monitor:1.8.0 test:runner:1.7.0 test.espresso:espresso-core:3.7.0
test.espresso:espresso-idling-resource:3.7.0 test.ext:junit:1.3.0 test.services:storage:1.6.0
org.hamcrest:hamcrest-library:1.3:jar javax.inject:javax.inject:1:jar"
mkdir -p $A $T/classes $T/gen
if [ ! -f $A/pom.xml ]; then
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
    for l in $LIBS; do IFS=: read g a v t <<< "$l"; [[ $g == org.* || $g == javax.* ]] || g=androidx.$g
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-aar}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done; echo '</dependencies></project>'; } > $A/pom.xml.new
  mvn -q -B -f $A/pom.xml.new dependency:copy-dependencies -DoutputDirectory=. && mv $A/pom.xml.new $A/pom.xml
fi
PKGS=; RES=
for f in $A/*.aar; do d=${f%.aar}; rm -rf $d; unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $T/classes; done
  PKGS=$PKGS:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
  [ -d $d/res ] && RES="$RES -S $d/res" && sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' $d/res/values*/*.xml 2>/dev/null || true
done
for j in $A/*.jar; do unzip -qo $j -d $T/classes; done
aapt package -f -m -J $T/gen -M src/main/AndroidManifest.xml -S src/main/res $RES -A src/main/assets --auto-add-overlay \
  -F $T/app.apk -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${PKGS#:}
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
