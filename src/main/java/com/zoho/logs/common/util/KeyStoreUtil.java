/*
 * Loads a keystore file and checks whether any certificate in its key entries' chains mentions a
 * given DNS name; validateKeystore turns each load or read error it catches into false.
 */
package com.zoho.logs.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KeyStoreUtil
{
	private static final Logger LOGGER = Logger.getLogger(KeyStoreUtil.class.getName());
	public static KeyStore getKeystore(String keystorePath, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
	{
		FileInputStream is = null;
		try
		{
			File file = new File(keystorePath);
			is = new FileInputStream(file);
			// Uses the JVM's default keystore type; password must be non-null, since toCharArray
			// is called on it.
			KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
			keystore.load(is, password.toCharArray());
			return keystore;
		}
		finally
		{
			try
			{
				// An IOException from closing is only logged, so it never replaces the returned
				// keystore or the original load exception.
				IOUtil.close(is);
			}
			catch(IOException e)
			{
				LOGGER.log(Level.INFO, "Exception wile closing keystore file ", e);
			}
		}
	}

	public static boolean validateKeystore(String keystorePath, String password, String dnsName)
	{
		try 
		{
			KeyStore keystore=KeyStoreUtil.getKeystore(keystorePath, password);
			Enumeration<String> enumeration = keystore.aliases();
			while(enumeration.hasMoreElements())
			{
				String alias = enumeration.nextElement();
				LOGGER.log(Level.FINE, "Alias {0}", alias);
				Certificate[] certificates = keystore.getCertificateChain(alias);
				// trusted certificate entries have no chain
				if(certificates == null)
				{
					continue;
				}
				for(Certificate certificate : certificates)
				{
					LOGGER.log(Level.FINE, "Certificate {0}", certificate.toString());
					// Matches by plain substring on each certificate's text form and checks every
					// certificate in the chain, not only the first; the first hit returns true.
					if(certificate.toString().contains(dnsName))
					{
						return true;
					}
				}
			}
			return false;
		}
		catch (FileNotFoundException ex)
		{
			// FileNotFoundException is caught apart from other IOExceptions only to log a distinct
			// message; both cases return false.
			LOGGER.log(Level.INFO, "Keystore file not found ", ex);
			return false;
		}
		catch(CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e)
		{
			LOGGER.log(Level.INFO, "Exception while reading keystore file ", e);
			return false;
		}
	}
}
