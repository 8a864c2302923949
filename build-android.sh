#!/bin/bash
# Puts the androidx AARs' classes into target/classes and makes R and the resource table with Debian's aapt.
# Maven cannot resolve the androidx POMs, so they are fetched flat, without their dependencies.
set -e
T=target; A=$T/aar
LIBS="androidx.activity:activity:1.9.3 androidx.activity:activity-compose:1.9.3 androidx.activity:activity-ktx:1.9.3
androidx.annotation:annotation-experimental:1.4.1 androidx.annotation:annotation-jvm:1.8.1:jar
androidx.arch.core:core-common:2.2.0:jar androidx.arch.core:core-runtime:2.2.0 androidx.autofill:autofill:1.0.0
androidx.collection:collection-jvm:1.4.4:jar androidx.compose.animation:animation-android:1.7.6
androidx.compose.animation:animation-core-android:1.7.6 androidx.compose.foundation:foundation-android:1.7.6
androidx.compose.foundation:foundation-layout-android:1.7.6 androidx.compose.material:material-icons-core-android:1.7.6
androidx.compose.material:material-ripple-android:1.7.6 androidx.compose.material3:material3-android:1.3.1
androidx.compose.runtime:runtime-android:1.7.6 androidx.compose.runtime:runtime-saveable-android:1.7.6
androidx.compose.ui:ui-android:1.7.6 androidx.compose.ui:ui-geometry-android:1.7.6 androidx.compose.ui:ui-graphics-android:1.7.6
androidx.compose.ui:ui-text-android:1.7.6 androidx.compose.ui:ui-unit-android:1.7.6 androidx.compose.ui:ui-util-android:1.7.6
androidx.compose.ui:ui-test-android:1.7.6 androidx.compose.ui:ui-test-junit4-android:1.7.6
androidx.concurrent:concurrent-futures:1.2.0:jar androidx.core:core:1.13.1 androidx.core:core-ktx:1.13.1
androidx.customview:customview-poolingcontainer:1.0.0 androidx.emoji2:emoji2:1.3.0 androidx.graphics:graphics-path:1.0.1
androidx.interpolator:interpolator:1.0.0 androidx.lifecycle:lifecycle-common-jvm:2.8.7:jar
androidx.lifecycle:lifecycle-livedata-core:2.8.7 androidx.lifecycle:lifecycle-process:2.8.7
androidx.lifecycle:lifecycle-runtime-android:2.8.7 androidx.lifecycle:lifecycle-runtime-compose-android:2.8.7
androidx.lifecycle:lifecycle-runtime-ktx-android:2.8.7 androidx.lifecycle:lifecycle-viewmodel-android:2.8.7
androidx.lifecycle:lifecycle-viewmodel-compose-android:2.8.7 androidx.lifecycle:lifecycle-viewmodel-ktx:2.8.7
androidx.lifecycle:lifecycle-viewmodel-savedstate:2.8.7 androidx.navigation:navigation-common:2.8.5
androidx.navigation:navigation-common-ktx:2.8.5 androidx.navigation:navigation-runtime:2.8.5
androidx.navigation:navigation-runtime-ktx:2.8.5 androidx.navigation:navigation-compose:2.8.5
androidx.profileinstaller:profileinstaller:1.3.1 androidx.savedstate:savedstate:1.2.1 androidx.savedstate:savedstate-ktx:1.2.1
androidx.startup:startup-runtime:1.1.1 androidx.tracing:tracing:1.1.0 androidx.versionedparcelable:versionedparcelable:1.1.1
androidx.test:core:1.7.0 androidx.test:monitor:1.8.0 androidx.test:runner:1.7.0 androidx.test.espresso:espresso-core:3.7.0
androidx.test.espresso:espresso-idling-resource:3.7.0 androidx.test.ext:junit:1.3.0 androidx.test.services:storage:1.6.0
org.hamcrest:hamcrest-library:1.3:jar javax.inject:javax.inject:1:jar"
mkdir -p $A $T/classes $T/gen
if [ ! -f $A/pom.xml ]; then
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
    for l in $LIBS; do IFS=: read g a v t <<< "$l"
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
