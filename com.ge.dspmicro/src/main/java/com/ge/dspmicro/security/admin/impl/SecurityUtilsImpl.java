/*
 * Stores chosen configuration properties AES-GCM encrypted in ConfigurationAdmin, and also binds
 * configurations to bundles and copies property dictionaries. activate resolves the key file path,
 * and key() loads or generates the AES key on first use and caches it until the next activation.
 * encryptConfigProperty moves a plain value to its encrypted key, and getDecryptedConfigProperty
 * reads it back. Both find the configuration by pid through a filter, and both pass the property
 * key as associated data.
 */
package com.ge.dspmicro.security.admin.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Security helpers over ConfigurationAdmin. A property stored with {@link #encryptConfigProperty} is kept AES-GCM
 * encrypted under {@code <key>.encrypted} and its plain key is removed. The AES key is generated once into the file
 * named by the {@code keyFile} property of this component's configuration, by default
 * {@code <predix.home.dir or user.dir>/security/configuration.key}, readable by its owner only.
 */
@Component(name = SecurityUtilsImpl.SERVICE_PID, provide = ISecurityUtils.class, configurationPolicy = ConfigurationPolicy.optional)
public class SecurityUtilsImpl implements ISecurityUtils {

    /** This component's configuration pid. */
    public static final String SERVICE_PID = "com.ge.dspmicro.security.admin";

    /** Configuration property naming the key file. */
    public static final String KEY_FILE_PROPERTY = "keyFile";

    /** Suffix of the key that holds the encrypted form of a property. */
    public static final String ENCRYPTED_SUFFIX = ".encrypted";

    /**
     * A stored value is Base64 of a 12-byte IV followed by the ciphertext and a 16-byte tag; for
     * the 3-byte text "abc" that is 12+3+16 = 31 bytes, or 44 Base64 characters.
     */
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private static Logger _logger = LoggerFactory.getLogger(SecurityUtilsImpl.class);

    /**
     * One SecureRandom serves both IV creation and key generation.
     */
    private final SecureRandom random = new SecureRandom();
    private ConfigurationAdmin configAdmin;
    private File keyFile;
    /**
     * The key cache: null until key() fills it, and cleared by activate.
     */
    private SecretKey secretKey;

    @Activate
    public void activate(ComponentContext ctx) {
        Dictionary<?, ?> props = ctx.getProperties();
        // The component has an optional configuration, so the properties may be null, and a blank
        // keyFile counts as absent.
        Object file = props == null ? null : props.get(KEY_FILE_PROPERTY);
        if (file != null && !file.toString().trim().isEmpty()) {
            this.keyFile = new File(file.toString().trim());
        } else {
            // With predix.home.dir=/opt/x the key file is /opt/x/security/configuration.key;
            // without it, user.dir is used as the base.
            String home = System.getProperty("predix.home.dir", System.getProperty("user.dir"));
            this.keyFile = new File(new File(home, "security"), "configuration.key");
        }
        // Dropping the cached key makes the next key() read the file chosen by this activation.
        this.secretKey = null;
    }

    @Reference
    public void setConfigAdmin(ConfigurationAdmin configAdmin) {
        this.configAdmin = configAdmin;
    }

    public void unsetConfigAdmin(ConfigurationAdmin configAdmin) {
        this.configAdmin = null;
    }

    @Override
    public void bindConfigurationToBundle(String pid, String bundleLocation) {
        try {
            Configuration configuration = this.configAdmin.getConfiguration(pid, null);
            // A null location leaves the binding as it is, and setBundleLocation is called only
            // when the location would actually change.
            if (bundleLocation != null && !bundleLocation.equals(configuration.getBundleLocation())) {
                configuration.setBundleLocation(bundleLocation);
            }
        } catch (IOException e) {
            _logger.error("Configuration " + pid + " could not be bound to " + bundleLocation, e);
        }
    }

    @Override
    public Dictionary<String, Object> cloneConfigurationsProperties(Dictionary<String, Object> properties) {
        // The copy is shallow: values are shared with the given dictionary, and a null input gives
        // an empty Hashtable.
        Dictionary<String, Object> copy = new Hashtable<String, Object>();
        if (properties != null) {
            for (Enumeration<String> keys = properties.keys(); keys.hasMoreElements();) {
                String key = keys.nextElement();
                copy.put(key, properties.get(key));
            }
        }
        return copy;
    }

    @Override
    public void encryptConfigProperty(String pid, String key) {
        try {
            // findConfiguration lists existing configurations only, so an unknown pid creates
            // nothing and the method simply returns.
            Configuration configuration = findConfiguration(pid);
            Dictionary<String, Object> props = configuration == null ? null : configuration.getProperties();
            // A missing or empty value is left as it is; since the plain key is gone after the
            // first call, calling again does nothing.
            if (props == null || props.get(key) == null || props.get(key).toString().isEmpty()) {
                return;
            }
            // The copy is changed and passed to update, leaving the dictionary from getProperties
            // untouched.
            props = cloneConfigurationsProperties(props);
            String plain = props.remove(key).toString();
            // With the key name as associated data, a value copied under a different key fails the
            // tag check on decryption.
            props.put(key + ENCRYPTED_SUFFIX, encrypt(plain, aad(key)));
            configuration.update(props);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Property " + key + " of " + pid + " could not be encrypted", e);
        }
    }

    @Override
    public char[] getDecryptedConfigProperty(String pid, String key) {
        try {
            Configuration configuration = findConfiguration(pid);
            Dictionary<String, Object> props = configuration == null ? null : configuration.getProperties();
            // Only the encrypted key is read, so a property that was never encrypted returns an
            // empty array.
            Object value = props == null ? null : props.get(key + ENCRYPTED_SUFFIX);
            if (value == null) {
                return new char[0];
            }
            return decrypt(value.toString(), aad(key));
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            _logger.error("Property " + key + " of " + pid + " could not be decrypted", e);
            return new char[0];
        }
    }

    private Configuration findConfiguration(String pid) throws IOException {
        try {
            // The pid goes into the filter as is, so characters that break the filter syntax
            // surface as IOException; the first match is used.
            Configuration[] found = this.configAdmin.listConfigurations("(" + Constants.SERVICE_PID + "=" + pid + ")");
            return found == null || found.length == 0 ? null : found[0];
        } catch (InvalidSyntaxException e) {
            throw new IOException("Not a configuration pid: " + pid, e);
        }
    }

    /** The value is bound to its key (not to the pid, which a factory configuration made again changes). */
    private byte[] aad(String key) {
        return key.getBytes(StandardCharsets.UTF_8);
    }

    private String encrypt(String plain, byte[] aad) throws GeneralSecurityException, IOException {
        // A new random IV for each encryption keeps IVs from repeating under the same key, which
        // GCM requires.
        byte[] iv = new byte[IV_LENGTH];
        this.random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
        cipher.updateAAD(aad);
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
    }

    private char[] decrypt(String encoded, byte[] aad) throws GeneralSecurityException, IOException {
        byte[] data = Base64.getDecoder().decode(encoded);
        // At least one byte must follow the IV; a shorter tail still fails in doFinal because the
        // tag is missing.
        if (data.length <= IV_LENGTH) {
            throw new GeneralSecurityException("Encrypted value too short");
        }
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        cipher.updateAAD(aad);
        byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(plain));
        // The backing array can be larger than the decoded text, so only up to limit is copied
        // before both buffers are zeroed.
        char[] result = Arrays.copyOf(chars.array(), chars.limit());
        Arrays.fill(plain, (byte) 0);
        Arrays.fill(chars.array(), '\0');
        return result;
    }

    /** Reads the key file, or generates it once. */
    private synchronized SecretKey key() throws GeneralSecurityException, IOException {
        if (this.secretKey == null) {
            if (this.keyFile.isFile()) {
                // The file holds the raw key bytes; a length that is not a valid AES size fails
                // only later, at Cipher.init.
                this.secretKey = new SecretKeySpec(Files.readAllBytes(this.keyFile.toPath()), "AES");
            } else {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256, this.random);
                SecretKey generated = generator.generateKey();
                File dir = this.keyFile.getAbsoluteFile().getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                try {
                    // Owner-only permissions are applied as the file is created. On file systems
                    // without POSIX attributes, the fallback removes read access for everyone and
                    // then grants it back to the owner.
                    Files.createFile(this.keyFile.toPath(),
                            PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
                } catch (UnsupportedOperationException e) {
                    Files.createFile(this.keyFile.toPath());
                    this.keyFile.setReadable(false, false);
                    this.keyFile.setReadable(true, true);
                }
                Files.write(this.keyFile.toPath(), generated.getEncoded(), StandardOpenOption.WRITE);
                // The key is cached only after the write succeeds.
                this.secretKey = generated;
            }
        }
        return this.secretKey;
    }
}
