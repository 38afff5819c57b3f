/*
 * Builds four settings classes at runtime as JVM bytecode with ASM. Each class has one public
 * SettingValue field per setting key, annotated with a Swagger ApiModelProperty whose value is the
 * setting's description. generateSettings drives the work: it initializes module metadata,
 * registers each class's bytes with ApiSettingsClassLoader, then loads each class by name. A
 * static flag makes later calls return early.
 */
package com.pelsavio.ds.api.base.setting.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelsavio.ds.api.ApiSettingsClassLoader;
import com.pelsavio.ds.api.base.common.swagger.SwaggerReaderListenerImpl;
import com.pelsavio.ds.api.base.setting.objects.ISettings;
import com.pelsavio.ds.api.base.setting.objects.ModuleMetadata;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class SettingsGenerator {
    private static Log log = LogFactory.getLog(SettingsGenerator.class);
    /**
     * Set only at the end of generateSettings, so a call that throws leaves it false and the next
     * call regenerates everything.
     */
    private static boolean initialized = false;

    //only generate the settings once
    public static void generateSettings() throws Exception {
        if (initialized) {
            return;
        }

        ModuleMetadata.init();
        // Gives the slash-separated internal form ASM uses, here
        // "com/pelsavio/ds/api/base/setting/objects/", to which simple class names are appended.
        String packageName = ISettings.class.getPackage().getName().replace(".", "/") + "/";
        // Tracked only so the warning can name the class whose load failed.
        String className = "";

        generateAPISettingsClassBinary(packageName, "ComputerSettings", SettingCollections.getAllComputerSettings());
        generateAPISettingsClassBinary(packageName, "PolicySettings", SettingCollections.getAllPolicySettings());
        generateAPISettingsClassBinary(packageName, "DefaultPolicySettings", SettingCollections.getAllDefaultPolicySettings());
        generateAPISettingsClassBinary(packageName, "SystemSettings", SettingCollections.getAllSystemSettings());

        ApiSettingsClassLoader apiClassLoader = ApiSettingsClassLoader.getApiClassLoader();
        // The first ClassNotFoundException skips the remaining loads and is only logged, and
        // initialization is still marked complete.
        try{
            className = packageName + "ComputerSettings";
            apiClassLoader.loadClass(className);
            className = packageName + "PolicySettings";
            apiClassLoader.loadClass(className);
            className = packageName + "DefaultPolicySettings";
            apiClassLoader.loadClass(className);
            className = packageName + "SystemSettings";
            apiClassLoader.loadClass(className);
        } catch (ClassNotFoundException e) {
            log.warn("Could not load API setting class: " + className + " reason: " + e.getMessage());
        }
        initialized = true;
    }

    /**
     * Returns the plain description when there are no document types or serialization fails.
     * Otherwise it returns Jackson's JSON of the description plus the type list. className only
     * appears in the warning.
     */
    private static String getMultiplexedDescription(String className, String description, String[] swaggerDocumentTypes) {
        //Check before updating if the document types are not null
        if(swaggerDocumentTypes == null || swaggerDocumentTypes.length == 0) {
            return description;
        }

        SwaggerReaderListenerImpl.MetadataMultiplexedDescription multiplexedDescription = new SwaggerReaderListenerImpl.MetadataMultiplexedDescription().
            withDescription(description).
            withDSMSwaggerDocumentTypes(Arrays.asList(swaggerDocumentTypes));
        try {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsString(multiplexedDescription);
        } catch (JsonProcessingException e) {
            log.warn("Could not generate multiplexed description for setting class" + className);
            return description;
        }

    }

    /**
     * Emits a public Java 8 class extending Object and implementing ISettings, then stores its
     * bytes in ApiSettingsClassLoader under the slash-separated name.
     */
    private static void generateAPISettingsClassBinary(String packageName, String classNameToGenerate, Map<String, SettingsImpl.SettingWithMetadata> settingsToIncludeByExtension) throws Exception {

        // Flags 0 means ASM computes neither max stack nor frames, which is why the constructor
        // calls visitMaxs explicitly.
        ClassWriter cw = new ClassWriter(0);
        cw.visit(Opcodes.V1_8,
            Opcodes.ACC_PUBLIC + Opcodes.ACC_SUPER,
            packageName + classNameToGenerate,
            null,
            "java/lang/Object",
            new String[] { packageName + "ISettings" });

        for(String settingKey : settingsToIncludeByExtension.keySet()) {

            // Only the map's keys are used; metadata is looked up in the combined getAllSettings
            // map, so each key must be present there.
            SettingsImpl.SettingWithMetadata settingWithMetadata = SettingCollections.getAllSettings().get(settingKey);
            String className = settingWithMetadata.getClass().getName();
            String description = settingWithMetadata.getSettingInfo().getApiFriendlyDescription();
            String[] swaggerDocumentTypes = settingWithMetadata.getSwaggerDocTypes();
            //Create the fields
            //Get the description for the settings java doc using the setting information from setting object
            FieldVisitor fv = cw.visitField(Opcodes.ACC_PUBLIC, settingKey, "L" + packageName + "SettingValue;", null, null);
            // Visible set to true records the annotation as runtime-visible, so reflection-based
            // Swagger scanning can read it.
            AnnotationVisitor annotationVisitor = fv.visitAnnotation("Lio/swagger/annotations/ApiModelProperty;", true);
            annotationVisitor.visit("value",
                getMultiplexedDescription(className, description, swaggerDocumentTypes));
            annotationVisitor.visitEnd();
            fv.visitEnd();
        }

        //Generate constructor for the setting class
        MethodVisitor con = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        con.visitCode();
        // The constructor just calls Object's constructor on this; one stack slot and one local
        // (this) suffice, hence visitMaxs(1, 1).
        con.visitVarInsn(Opcodes.ALOAD, 0);
        con.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        con.visitInsn(Opcodes.RETURN);
        con.visitMaxs(1, 1);
        con.visitEnd();

        cw.visitEnd();
        ApiSettingsClassLoader.addClassBinary(packageName + classNameToGenerate, cw.toByteArray());
    }
}
