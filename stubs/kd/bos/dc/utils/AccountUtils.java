/* Stand-in for the host platform: the accounts listed by "accounts" in the file that accounts.file names. */
package kd.bos.dc.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import kd.bos.dc.api.model.Account;

public class AccountUtils {
    public static List<Account> getAllAccountsOfCurrentEnv() {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(System.getProperty("accounts.file", "stubs/accounts.properties"))) {
            props.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Stream.of(props.getProperty("accounts").split(",")).map(key -> new Account(props, key.trim())).toList();
    }
}
