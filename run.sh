#!/bin/sh
# Builds backUp_0, makes its own runtime image (first run only) and starts the program from it.
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests package dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory=target/lib
APP=app
if [ ! -x "$APP/runtime/bin/java" ]; then
	# H2 goes into the runtime as the module h2db that src/h2db/module-info.java describes.
	rm -rf target/h2db && mkdir -p target/h2db
	cp target/lib/h2-*.jar target/h2db/h2db.jar
	javac --patch-module h2db=target/h2db/h2db.jar -d target/h2db/classes src/h2db/module-info.java
	jar --update --file target/h2db/h2db.jar -C target/h2db/classes module-info.class
	jlink --module-path "$(ls target/lib/javafx-*-*-linux*.jar | tr '\n' ':')target/h2db/h2db.jar" \
		--add-modules javafx.controls,h2db --output "$APP/runtime"
	# Enviro finds the application folder by this marker; the licence is kept in b0_data.
	touch "$APP/runtime/bin/vjzadcsrmn_b0at"
	mkdir -p "$APP/b0_data"
fi
exec "$APP/runtime/bin/java" -cp target/backUp_0-1.0.jar brabeto.Apt
