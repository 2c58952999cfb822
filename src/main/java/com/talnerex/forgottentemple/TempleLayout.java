/*
 * Ties each layout's config name to the asset template folder a new world is copied from, and
 * records whether that template must ship trigger volumes.
 */
package com.talnerex.forgottentemple;

/** Selects which installed asset template creates a fresh temple world. */
public enum TempleLayout {
    CHAPTER0("Chapter0", "Forgotten_Temple", false),
    CHAPTER1("Chapter1", "Forgotten_Temple_Goblins", true);

    public static final TempleLayout DEFAULT = CHAPTER1;

    private final String configName;
    private final String templateName;
    private final boolean requiresTriggerVolumes;

    TempleLayout(String configName, String templateName, boolean requiresTriggerVolumes) {
        this.configName = configName;
        this.templateName = templateName;
        this.requiresTriggerVolumes = requiresTriggerVolumes;
    }

    public String configName() { return configName; }

    public String templateName() { return templateName; }

    boolean requiresTriggerVolumes() { return requiresTriggerVolumes; }

    /** Null for an unrecognised config value. */
    public static TempleLayout fromConfig(String value) {
        // A null value becomes an empty string, which matches no layout; surrounding whitespace
        // and case are ignored, so " chapter0 " gives CHAPTER0.
        String raw = value == null ? "" : value.strip();
        for (TempleLayout layout : values()) {
            if (layout.configName.equalsIgnoreCase(raw)) return layout;
        }
        return null;
    }

    static TempleLayout fromTemplate(String templateName) {
        for (TempleLayout layout : values()) {
            // Unlike fromConfig, this match is exact and case-sensitive, because it reads back the
            // template name written to the world's marker file.
            if (layout.templateName.equals(templateName)) return layout;
        }
        return null;
    }
}
