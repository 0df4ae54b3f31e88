/*
 * Tests in-place encryption of one configuration property through SecurityUtilsImpl, with a mocked
 * ConfigurationAdmin whose only configuration reads from and writes to the stored table. Each
 * utils call builds a fresh activated instance on a key file in a temporary folder. Two instances
 * on the same file stand for a restart, and different files give different keys. A missing value,
 * an unknown PID, the wrong key or an altered ciphertext must each give an empty char array.
 */
package com.ge.dspmicro.security.admin.impl;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.util.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.osgi.service.cm.*;
import org.osgi.service.component.ComponentContext;

public class SecurityUtilsImplTest {

    private static final String PID = "com.ge.dspmicro.mqttriver.send.1";
    private static final String KEY = "com.ge.dspmicro.mqttriver.send.password";
    /**
     * The encrypted value is stored under the plain key plus this suffix.
     */
    private static final String ENC = KEY + SecurityUtilsImpl.ENCRYPTED_SUFFIX;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ConfigurationAdmin configAdmin = mock(ConfigurationAdmin.class);
    private Dictionary<String, Object> stored = new Hashtable<>();

    @SuppressWarnings("unchecked")
    @Before
    public void setUp() throws Exception {
        stored.put(KEY, "s3cret-pw");
        stored.put("broker", "tcp://127.0.0.1:1883");
        Configuration configuration = mock(Configuration.class);
        // Returns a copy, so the component's changes reach stored only through update.
        when(configuration.getProperties()).thenAnswer(i -> new Hashtable<>((Hashtable<String, Object>) stored));
        // update replaces stored with the dictionary passed in.
        doAnswer(i -> stored = i.getArgument(0)).when(configuration).update(any());
        // Only this exact filter is stubbed, so any other PID finds no configuration.
        when(configAdmin.listConfigurations("(service.pid=" + PID + ")")).thenReturn(new Configuration[] { configuration });
    }

    private SecurityUtilsImpl utils(String keyFile) {
        SecurityUtilsImpl utils = new SecurityUtilsImpl();
        utils.setConfigAdmin(configAdmin);
        ComponentContext ctx = mock(ComponentContext.class);
        Hashtable<String, Object> props = new Hashtable<>();
        // The key file may sit in a folder that does not exist yet, as keys/a.key does.
        props.put(SecurityUtilsImpl.KEY_FILE_PROPERTY, new File(tmp.getRoot(), keyFile).getPath());
        when(ctx.getProperties()).thenReturn(props);
        utils.activate(ctx);
        return utils;
    }

    @Test
    public void storedPasswordComesBackDecryptedAndClonesAreCopies() {
        utils("keys/a.key").encryptConfigProperty(PID, KEY);
        // Encryption drops the plain entry, writes a value that does not show the password and
        // leaves other properties as they were.
        assertNull(stored.get(KEY));
        assertFalse(((String) stored.get(ENC)).contains("s3cret"));
        assertEquals("tcp://127.0.0.1:1883", stored.get("broker"));
        // a new instance, as after a restart, reads the same key file
        assertArrayEquals("s3cret-pw".toCharArray(), utils("keys/a.key").getDecryptedConfigProperty(PID, KEY));

        // The clone is a separate dictionary: changing it leaves stored as it was, while the
        // ciphertext is carried over equal.
        Dictionary<String, Object> clone = utils("keys/a.key").cloneConfigurationsProperties(stored);
        clone.put("broker", "changed");
        assertEquals("tcp://127.0.0.1:1883", stored.get("broker"));
        assertEquals(stored.get(ENC), clone.get(ENC));
    }

    @Test
    public void missingValueOtherKeyOrTamperedValueGivesEmpty() {
        SecurityUtilsImpl utils = utils("a.key");
        // Before any encryption there is no encrypted entry, so the result is empty.
        assertEquals(0, utils.getDecryptedConfigProperty(PID, KEY).length);
        assertEquals(0, utils.getDecryptedConfigProperty("no.such.pid", KEY).length);
        utils.encryptConfigProperty(PID, KEY);
        // b.key is a different key file, so decryption fails and yields an empty array.
        assertEquals(0, utils("b.key").getDecryptedConfigProperty(PID, KEY).length);
        char[] c = ((String) stored.get(ENC)).toCharArray();
        // Changes one ciphertext character to A, or to B if it is already A, so the value always
        // differs.
        c[20] = c[20] == 'A' ? 'B' : 'A';
        stored.put(ENC, new String(c));
        assertEquals(0, utils.getDecryptedConfigProperty(PID, KEY).length);
    }
}
