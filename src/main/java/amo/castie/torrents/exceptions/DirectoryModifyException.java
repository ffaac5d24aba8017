/*
 * Checked exception for a save directory that couldn't be created or deleted.
 */
package amo.castie.torrents.exceptions;

public class DirectoryModifyException extends Exception {
    public DirectoryModifyException() {
        super("Could not create or delete save directory");
    }
}
