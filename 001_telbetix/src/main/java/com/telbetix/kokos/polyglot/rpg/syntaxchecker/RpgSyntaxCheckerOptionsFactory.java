/*
 * Loads an options factory by class name through its public no-argument constructor; its
 * implementations build options from a customization resource stream.
 */
package com.telbetix.kokos.polyglot.rpg.syntaxchecker;

import java.io.InputStream;

public interface RpgSyntaxCheckerOptionsFactory {

    static RpgSyntaxCheckerOptionsFactory getFactory(String impl) throws Exception {
        return (RpgSyntaxCheckerOptionsFactory) Class.forName(impl).getConstructor().newInstance();
    }

    RpgSyntaxCheckerOptions createInstance(InputStream customizationResourceInputStream);

}
