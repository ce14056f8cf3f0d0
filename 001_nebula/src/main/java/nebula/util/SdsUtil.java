package nebula.util;

import com.ctc.wstx.stax.WstxInputFactory;
import com.ctc.wstx.stax.WstxOutputFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.xml.XmlFactory;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import nebula.core.compiler.CompilerUtil;
import nebula.core.compiler.renderer.article.ExternalizedSerializer;
import nebula.core.content.article.tags.Code;
import nebula.core.content.article.tags.Control;
import nebula.core.content.article.tags.Path;
import nebula.core.content.article.tags.Shortcut;
import nebula.core.content.article.tags.UiPath;
import nebula.core.model.ModelBaseXmlElement;
import nebula.core.model.ModelSerializerDefault;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

@NonNls
public class SdsUtil {
    public static final XmlMapper XML_MAPPER;
    public static final XmlMapper XML_MAPPER_NO_DECL;
    public static final ObjectMapper JSON_MAPPER;
    public static final XmlMapper FLAT_XML_MAPPER;
    public static final XmlMapper FLAT_XML_MAPPER_DROP_MARKER;
    public static final XmlMapper FLAT_XML_MAPPER_NO_INCLUDES;
    public static final XmlMapper FLAT_XML_MAPPER_NO_INCLUDES_DROP_MARKER;
    @NonNls
    private static final Logger LOG = Logger.getInstance(SdsUtil.class);

    static {
        // Only the last path segment of a systemID is kept, so "a/b/topic.dtd" resolves to
        // "schemas/topic.dtd". An id with no slash gives lastIndexOf -1, and +1 keeps the whole
        // string.
        final WstxInputFactory offlineInput = new WstxInputFactory();
        offlineInput.getConfig().setXMLResolver(
                (publicID, systemID, baseURI, namespace) -> CompilerUtil.resourceStream("schemas/" + systemID.substring(systemID.lastIndexOf("/") + 1))
        );
        XML_MAPPER = XmlMapper.builder(new XmlFactory(offlineInput, new WstxOutputFactory()))
                .configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, true)
                .build();
        // Holds the default serializer for every ModelBaseXmlElement and is shared by XML_MAPPER,
        // XML_MAPPER_NO_DECL and JSON_MAPPER.
        final SimpleModule plainModule = new SimpleModule();
        plainModule.addSerializer(ModelBaseXmlElement.class, new ModelSerializerDefault());
        XML_MAPPER_NO_DECL = XmlMapper.builder(new XmlFactory(offlineInput, new WstxOutputFactory()))
                .configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, false)
                .build();
        // These two mappers are built without modules, so the model serializer is attached here,
        // after build.
        XML_MAPPER.registerModule(plainModule);
        XML_MAPPER_NO_DECL.registerModule(plainModule);
        // Writes elements uninterpolated and adjusted for XLIFF, and registers an
        // ExternalizedSerializer for each of the five inline tag classes Control, Code, UiPath,
        // Path and Shortcut.
        final SimpleModule flatModule = new SimpleModule();
        flatModule.addSerializer(ModelBaseXmlElement.class,
                new ModelSerializerDefault().withInterpolate(false).withAdjustForXliff(true));
        flatModule.addSerializer(Control.class, new ExternalizedSerializer(Control.class));
        flatModule.addSerializer(Code.class, new ExternalizedSerializer(Code.class));
        flatModule.addSerializer(UiPath.class, new ExternalizedSerializer(UiPath.class));
        flatModule.addSerializer(Path.class, new ExternalizedSerializer(Path.class));
        flatModule.addSerializer(Shortcut.class, new ExternalizedSerializer(Shortcut.class));
        // Same registrations as flatModule, except that the element serializer also drops marker
        // attributes.
        final SimpleModule flatModuleDropMarker = new SimpleModule();
        flatModuleDropMarker.addSerializer(ModelBaseXmlElement.class,
                new ModelSerializerDefault().withInterpolate(false).withDropMarkerAttributes().withAdjustForXliff(true));
        flatModuleDropMarker.addSerializer(Control.class, new ExternalizedSerializer(Control.class));
        flatModuleDropMarker.addSerializer(Code.class, new ExternalizedSerializer(Code.class));
        flatModuleDropMarker.addSerializer(UiPath.class, new ExternalizedSerializer(UiPath.class));
        flatModuleDropMarker.addSerializer(Path.class, new ExternalizedSerializer(Path.class));
        flatModuleDropMarker.addSerializer(Shortcut.class, new ExternalizedSerializer(Shortcut.class));
        FLAT_XML_MAPPER = XmlMapper.builder(new XmlFactory(offlineInput, new WstxOutputFactory()))
                .configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, true)
                .addModule(flatModule)
                .build();
        FLAT_XML_MAPPER.registerModule(flatModule);
        FLAT_XML_MAPPER_DROP_MARKER = XmlMapper.builder(new XmlFactory(offlineInput, new WstxOutputFactory()))
                .configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, true)
                .addModule(flatModuleDropMarker)
                .build();
        FLAT_XML_MAPPER_DROP_MARKER.registerModule(flatModuleDropMarker);
        final SimpleModule flatModuleNoIncludes = new SimpleModule();
        flatModuleNoIncludes.addSerializer(ModelBaseXmlElement.class,
                new ModelSerializerDefault().withInterpolate(false).withSkipAutogeneratedId(true).withAdjustForXliff(true));
        FLAT_XML_MAPPER_NO_INCLUDES = XmlMapper.builder(new XmlFactory(offlineInput, new WstxOutputFactory()))
                .configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, false)
                .addModule(flatModuleNoIncludes)
                .build();
        // The no-includes settings, plus dropped marker attributes.
        final SimpleModule flatModuleNoIncludesDropMarker = new SimpleModule();
        flatModuleNoIncludesDropMarker.addSerializer(ModelBaseXmlElement.class,
                new ModelSerializerDefault().withInterpolate(false).withSkipAutogeneratedId(true).withDropMarkerAttributes().withAdjustForXliff(true));
        FLAT_XML_MAPPER_NO_INCLUDES_DROP_MARKER = XmlMapper.builder(new XmlFactory(offlineInput, new WstxOutputFactory()))
                .configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, false)
                .addModule(flatModuleNoIncludesDropMarker)
                .build();
        FLAT_XML_MAPPER_NO_INCLUDES.registerModule(flatModuleNoIncludes);
        // Uses Jackson's default JSON factory, so it does not use the schema resolver. Only the
        // plain model serializer is added.
        JSON_MAPPER = new ObjectMapper();
        JSON_MAPPER.registerModule(plainModule);
    }

    private SdsUtil() {
        // hide utility ctor
    }

    /**
     * Joins the strings in order and encodes them as UTF-8 for parsing, so an empty array yields
     * an empty stream.
     */
    @NotNull
    public static InputStream wrap(@NotNull String... wrappees) throws IOException {
        final var result = new StringBuilder();
        Arrays.stream(wrappees).forEach(result::append);
        return new ByteArrayInputStream(result.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static <T> T readObject(@NotNull VirtualFile src, Class<T> objectClass, DataType fromDataType) throws IOException {
        return readObject(src.getInputStream(), objectClass, fromDataType);
    }

    public static <T> T readObject(@NotNull InputStream src, Class<T> objectClass, DataType fromDataType) throws IOException {
        // Only DataType.XML reads through XML_MAPPER. Every other value, including XML_NO_DECL and
        // the flat variants, reads through JSON_MAPPER.
        final ObjectMapper mapper = fromDataType.equals(DataType.XML) ? XML_MAPPER : JSON_MAPPER;
        return mapper.readValue(src, objectClass);
    }

    public static ObjectMapper findMapper(DataType toDataType) {
        // JSON falls into the default branch and gets JSON_MAPPER.
        return switch (toDataType) {
            case XML -> XML_MAPPER;
            case XML_NO_DECL -> XML_MAPPER_NO_DECL;
            case XML_FLAT -> FLAT_XML_MAPPER;
            case XML_FLAT_DROP_MARKER -> FLAT_XML_MAPPER_DROP_MARKER;
            case XML_FLAT_NO_INCLUDES -> FLAT_XML_MAPPER_NO_INCLUDES;
            case XML_FLAT_NO_INCLUDES_DROP_MARKER -> FLAT_XML_MAPPER_NO_INCLUDES_DROP_MARKER;
            default -> JSON_MAPPER;
        };
    }

    /**
     * Writes the whole object to a String with the mapper findMapper picks, so the XML and JSON
     * variants differ only in mapper configuration.
     */
    public static String storeObject(Object obj, DataType toDataType) throws IOException {
        return findMapper(toDataType).writeValueAsString(obj);
    }

    public enum DataType {
        XML,
        XML_NO_DECL,
        XML_FLAT,
        XML_FLAT_DROP_MARKER,
        XML_FLAT_NO_INCLUDES,
        XML_FLAT_NO_INCLUDES_DROP_MARKER,
        JSON
    }
}
