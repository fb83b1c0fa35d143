/*
 * Supplies a named public key as constants: keyName is its label and publicKey is Base64 text, the
 * form KeyDecoder.decodePublicKey reads as X.509-encoded bytes.
 */
package brabeto.registration;

public class Key23072017 {
    public static final String keyName = "Key23072017";

    /**
     * The annotation only silences spell-check warnings on the long encoded literal.
     */
    @SuppressWarnings("SpellCheckingInspection")
    public static final String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgsYsT9zpMvnXn0SvWj+xRWlTOOyftyOeuvJTEAyg73bzUtlEC1MnK/FSaV+sx7PG77E7+sxEmkpIIvc+X/fdg/9XGeMIoL2aKeNfgPQNjUdYPIVQp5msNjcK4JhvtRe4fPb9yJxOTfgXrvUN+spgCMpvMQFc0FOkUT/GXk87B906wahBuVN/WqFexU86fBz/oUwWrOUcBxHzb+3CFW5nVGXRjvhVJbUBU0k9B7931IxLVOHX1wzs+UHBQjJWLjCCIQ8P0quh0InSTH89YqNbHrpsXBocgdN0DPOQDjEnzeQG8KOlY5yeebbryrVAI/mfe9MOF+7W6WoR+WzOQFJdqwIDAQAB";
}
