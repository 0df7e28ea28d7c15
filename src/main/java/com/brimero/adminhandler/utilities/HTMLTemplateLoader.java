package com.brimero.adminhandler.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Loads the alert mail's HTML template, shipped in the jar beside this class.
 */
public class HTMLTemplateLoader {

    private static final String MAIN_SELF_HANDLER_TEMPLATE = "MainSelfHandlerTemplate.html";

    private String mainSelfHandlerTemplate;

    /**
     * @throws IOException when the template cannot be read from the jar
     */
    public HTMLTemplateLoader() throws IOException {
        InputStream in = HTMLTemplateLoader.class.getResourceAsStream(MAIN_SELF_HANDLER_TEMPLATE);
        if (in == null)
            throw new IOException("Missing resource " + MAIN_SELF_HANDLER_TEMPLATE);
        try {
            mainSelfHandlerTemplate = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * Returns the alert template; EmailSender fills its placeholders.
     * 
     * @return the alert template
     */
    public String getMainSelfHandlerTemplate() {
        return mainSelfHandlerTemplate;
    }
}
