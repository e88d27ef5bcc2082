/*
 * Checks that the FUN KS_191_05A RST.DSL, run by the example ME in the workspace app, restores the
 * library kokos-dsl to the branch named in 2(...) as it stands at its origin: tracked changes
 * reverted, untracked files removed and HEAD moved to that branch. Before all tests CLONE is built
 * as a fresh repository with one commit on main, whose origin is the bare repository CLONE.git.
 * Each test then changes the clone on disk and asks the ME to restore it; the error test also
 * covers an unknown branch and apps without this library.
 */
package com.telbetix.kokos.service;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static com.telbetix.kokos.service.ExampleMe.executeFun;
import static com.telbetix.kokos.service.ExampleMe.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The library kokos-dsl of the app workspace (target/kokos-dsl of the root) made a clone of a
 * local bare repository, its origin.
 */
class KS_191_05ATest {
    /**
     * Resolved from the working directory's parent, so it is the root target folder the ME's
     * workspace library points to.
     */
    private static final Path CLONE = Path.of("../target/kokos-dsl").toAbsolutePath().normalize();

    @BeforeAll
    static void cloneTheLibrary() throws Exception {
        // Removes the bare repository and the clone left by an earlier run so both git init calls
        // start from nothing.
        run(null, "rm", "-rf", CLONE + ".git", CLONE.toString());
        run(null, "git", "init", "-q", "--bare", "-b", "main", CLONE + ".git");
        run(null, "git", "init", "-q", "-b", "main", CLONE.toString());
        Files.writeString(CLONE.resolve("a.txt"), "one\n");
        run(CLONE, "git", "add", "a.txt");
        // The identity is given per command so the commit works without any global git user.
        run(CLONE, "git", "-c", "user.name=t", "-c", "user.email=t@t", "commit", "-qm", "one");
        run(CLONE, "git", "remote", "add", "origin", CLONE + ".git");
        // After the push, origin has main with the single commit whose a.txt is "one", which the
        // reset test expects back.
        run(CLONE, "git", "push", "-q", "origin", "main");
    }

    @AfterAll
    static void forgetTheSafeDirectory() throws Exception {
        // Removes from the global git configuration every safe.directory value matching this
        // regex; the exit status is not checked, so having no such entry does not fail the run.
        new ProcessBuilder("git", "config", "--global", "--unset-all", "safe.directory", ".*/target/kokos-dsl$").start().waitFor();
    }

    @Test
    void resetsTheLibraryToItsOriginBranch() throws Exception {
        Files.writeString(CLONE.resolve("a.txt"), "changed\n");
        Files.writeString(CLONE.resolve("b.txt"), "new\n");
        // More untracked files than the lines of git clean fit in a pipe.
        for (int i = 0; i < 3000; i++) {
            Files.writeString(CLONE.resolve("untracked-" + i + ".txt"), "");
        }
        // a.txt returns to "one", and b.txt and the untracked files are gone.
        assertEquals("Library kokos-dsl restored successfully", message(executeFun("workspace", "F(FBK;KS_191_05A;RST.DSL) 1(;;kokos-dsl) 2(;;main)")));
        assertEquals("one\n", Files.readString(CLONE.resolve("a.txt")));
        assertFalse(Files.exists(CLONE.resolve("b.txt")));
        assertFalse(Files.exists(CLONE.resolve("untracked-0.txt")));
    }

    @Test
    void switchesFromAnotherBranchToTheRequestedOneAsAtItsOrigin() throws Exception {
        // The local release stops at "one" while origin's release gains a later commit from the
        // second clone, and the clone then moves to a new branch work.
        run(CLONE, "git", "checkout", "-q", "-b", "release");
        run(CLONE, "git", "push", "-q", "origin", "release");
        // The origin's release moves on from another clone; the library then works on a branch of its own.
        Path other = CLONE.resolveSibling("kokos-dsl-other");
        run(null, "rm", "-rf", other.toString());
        run(null, "git", "clone", "-q", "-b", "release", CLONE + ".git", other.toString());
        Files.writeString(other.resolve("a.txt"), "release\n");
        run(other, "git", "-c", "user.name=t", "-c", "user.email=t@t", "commit", "-qam", "release");
        run(other, "git", "push", "-q", "origin", "release");
        run(CLONE, "git", "checkout", "-q", "-b", "work");
        // The restore must take release from origin: a.txt becomes "release" and HEAD names
        // refs/heads/release, not work.
        assertEquals("Library kokos-dsl restored successfully", message(executeFun("workspace", "F(FBK;KS_191_05A;RST.DSL) 1(;;kokos-dsl) 2(;;release)")));
        assertEquals("release\n", Files.readString(CLONE.resolve("a.txt")));
        assertEquals("ref: refs/heads/release", Files.readString(CLONE.resolve(".git/HEAD")).trim());
    }

    @Test
    void unknownBranchOrNoCloneAnswersItsError() throws Exception {
        // An unknown branch ends in git's exit code 128; in demo, lib is not a git clone and
        // kokos-dsl is not among its libraries.
        assertTrue(message(executeFun("workspace", "F(FBK;KS_191_05A;RST.DSL) 1(;;kokos-dsl) 2(;;nope)")).endsWith("Command failed with exit code 128"));
        assertTrue(message(executeFun("demo", "F(FBK;KS_191_05A;RST.DSL) 1(;;lib) 2(;;main)")).endsWith("was it cloned from a git repository?"));
        assertTrue(message(executeFun("demo", "F(FBK;KS_191_05A;RST.DSL) 1(;;kokos-dsl) 2(;;main)")).endsWith("kokos-dsl not found in library list. Remember that you can reset only your workspace libraries"));
    }

    private static void run(Path directory, String... command) throws Exception {
        // A null directory runs the command in the current directory; output is merged and
        // discarded.
        Process process = new ProcessBuilder(command).directory(directory == null ? null : directory.toFile())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // A non-zero exit fails the setup, and the command line is shown as the failure text.
        assertEquals(0, process.waitFor(), String.join(" ", command));
    }
}
