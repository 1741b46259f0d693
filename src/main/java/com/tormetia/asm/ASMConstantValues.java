/*
 * Holds the string constants the settings code shares: names of control types, keys used inside
 * the settings and schema JSON, class values that tag a setting, the action name broadcast when
 * settings change, and an exception label. Every member is a public static final String, so other
 * classes compare these values as exact, case-sensitive text and never change them.
 */
package com.tormetia.asm;

public class ASMConstantValues {

    //Control Types
    public static final String ASM_TextField = "TextField";
    /**
     * Each type name is matched by exact text, so a schema that spells a type in another case or
     * with spaces will not equal these values.
     */
    public static final String ASM_ToggleSwitch = "ToggleSwitch";
    public static final String ASM_ComboBox = "ComboBox";
    public static final String ASM_TabPane = "TabPane";
    public static final String ASM_Pane = "Pane";
    public static final String ASM_List = "List";
    public static final String ASM_Group = "Group";
    public static final String ASM_Header = "Header";


    //Structural Keys
    public static final String ASM_KEY_Type = "Type";
    public static final String ASM_KEY_Title = "Title";
    public static final String ASM_KEY_Value = "Value";
    public static final String ASM_KEY_Values = "Values";
    public static final String ASM_KEY_Key = "Key";
    public static final String ASM_KEY_Class = "Class";
    public static final String ASM_KEY_Options = "Options";
    public static final String ASM_KEY_SelectedTab = "SelectedTab";
    public static final String ASM_KEY_Tabs = "Tabs";
    public static final String ASM_KEY_Settings = "Settings";
    /**
     * Holds the same text as the "Version" key that the settings manager reads with optInt to
     * compare stored settings, the bundled schema and the last pushed schema, so the two must stay
     * identical for those checks to work.
     */
    public static final String ASM_KEY_Version = "Version";
    public static final String ASM_KEY_ItemTemplate = "ItemTemplate";
    public static final String ASM_KEY_Items = "Items";
    public static final String ASM_KEY_Groups = "Groups";

    //Class Values
    public static final String ASM_CLASS_Single = "Single";
    public static final String ASM_CLASS_Multiple = "Multiple";
    public static final String ASM_CLASS_Password = "Password";
    public static final String ASM_CLASS_Color = "Color";
    public static final String ASM_CLASS_Content = "Content";

    public static final String ASM_CLASS_Int = "Int";
    public static final String ASM_CLASS_Float = "Float";
    /**
     * HideInApp, HideInWeb and HideInBoth are three separate class values, so code that checks one
     * of them does not match the others.
     */
    public static final String ASM_CLASS_HideInApp = "HideInApp";
    public static final String ASM_CLASS_HideInWeb = "HideInWeb";
    public static final String ASM_CLASS_HideInBoth = "HideInBoth";

    //Action Keys
    public static final String ASM_SETTINGS_CHANGED_ACTION = "com.tormetia.asm.AppSettingChanged";

    //Exceptions
    public static final String MokiASMSchemaValidationException = "MokiASMSchemaValidationException";

    /**
     * Debug is a further class value, declared apart from the class values above.
     */
    public static final String ASM_CLASS_DEBUG = "Debug";




}
