/**
 * Declares the module's platform dependencies and registers org.h2.Driver as a JDBC driver
 * service.
 */
module h2db {
	requires java.base;
	requires java.compiler;
	requires java.instrument;
	requires java.logging;
	requires java.management;
	requires java.naming;
	requires java.sql;
	provides java.sql.Driver with org.h2.Driver;
}
