/*
 * Supplies a PemObject when asked, or throws PemGenerationException when it cannot build one.
 */
package com.jaltatec.wasel.org.spongycastle.util.io.pem;

public interface PemObjectGenerator {

	PemObject generate()
			throws PemGenerationException ;
}
