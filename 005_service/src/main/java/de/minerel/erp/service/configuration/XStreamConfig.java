/*
 * Builds three separate XStream instances for reading and writing GAEB XML. Each is a Spring bean
 * tied to one model package (x83, x84 or x31), and callers pick one by the name constants below.
 * Every instance wraps its mapper so that fields declared on Object are never serialized. Each
 * also registers the GAEB text converters, allows only the generic package and its own version's
 * package for unmarshalling, and processes the model annotations before first use. The x84 and x31
 * instances use a UTF-8 DOM driver and put an XML declaration first when writing to a Writer,
 * while the x83 instance uses a StAX driver and also turns on annotation autodetection.
 */
package de.minerel.erp.service.configuration;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import de.minerel.erp.service.helper.xstream.GaebDetailTextConverter;
import de.minerel.erp.service.helper.xstream.GaebParagraphConverter;
import de.minerel.erp.service.helper.xstream.GaebTextConverter;
import de.minerel.erp.service.model.external.gaeb.generic.ListOrdered;
import de.minerel.erp.service.model.external.gaeb.generic.ListUnordered;
import de.minerel.erp.service.model.external.gaeb.generic.TextComplement;
import de.minerel.erp.service.model.external.gaeb.x83.DetailAddText;
import de.minerel.erp.service.model.external.gaeb.x83.GAEB;
import de.minerel.erp.service.model.external.gaeb.x83.Item;
import de.minerel.erp.service.model.external.gaeb.x83.MarkupItem;
import de.minerel.erp.service.model.external.gaeb.x83.PerfDescr;
import de.minerel.erp.service.model.external.gaeb.x83.Remark;
import de.minerel.erp.service.model.external.gaeb.x84.Itemlist;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class XStreamConfig
{
    public static final String X31 = "xStreamX31";
    public static final String X83 = "xStreamX83";
    public static final String X84 = "xStreamX84";

    @Bean( X83 )
    public XStream xStreamX83() {
        final XStream xStream = new XStream( new StaxDriver() ) {
            protected MapperWrapper wrapMapper( final MapperWrapper next ) {
                // Returning false for members declared on Object keeps XStream from reflecting
                // over Object's own fields; every other member is left to the wrapped mapper.
                return new MapperWrapper( next ) {
                    @Override
                    public boolean shouldSerializeMember( final Class definedIn,
                        final String fieldName ) {
                        // skip members declared on Object itself
                        if ( definedIn == Object.class ) {
                            return false;
                        }
                        return super.shouldSerializeMember( definedIn, fieldName );
                    }
                };
            }
        };
        xStream.registerConverter( new GaebTextConverter() );
        xStream.registerConverter( new GaebDetailTextConverter() );
        xStream.registerConverter( new GaebParagraphConverter() );
        // The "**" wildcard allows the named package and all its subpackages; a document that
        // names a class outside these two packages and XStream's default-allowed types is rejected
        // when unmarshalling.
        xStream.allowTypesByWildcard( new String[] { "de.minerel.erp.service.model.external.gaeb.generic.**" } );
        xStream.allowTypesByWildcard( new String[] { "de.minerel.erp.service.model.external.gaeb.x83.**" } );
        // Autodetection only handles classes met while marshalling, but reading needs the element
        // names known in advance, which is why the model classes are still processed explicitly
        // below.
        xStream.autodetectAnnotations( true );

        // here we process the annotations of the POJO defining the structure
        xStream.processAnnotations( GAEB.class );
        xStream.processAnnotations( Remark.class );
        xStream.processAnnotations( Item.class );
        xStream.processAnnotations( MarkupItem.class );
        xStream.processAnnotations( PerfDescr.class );
        xStream.processAnnotations( DetailAddText.class );
        xStream.processAnnotations( TextComplement.class );
        xStream.processAnnotations( ListUnordered.class );
        xStream.processAnnotations( ListOrdered.class );
        return xStream;
    }

    @Bean( X84 )
    public XStream xStreamX84() {
        // Passing UTF-8 to the DOM driver makes it decode input streams as UTF-8 rather than
        // depending on another encoding.
        final XStream xStream = new XStream( new DomDriver( StandardCharsets.UTF_8.name() ) ) {
            protected MapperWrapper wrapMapper( final MapperWrapper next ) {
                return new MapperWrapper( next ) {
                    @Override
                    public boolean shouldSerializeMember( final Class definedIn,
                        final String fieldName ) {
                        // skip members declared on Object itself
                        if ( definedIn == Object.class ) {
                            return false;
                        }
                        return super.shouldSerializeMember( definedIn, fieldName );
                    }
                };
            }

            @Override
            public void toXML( final Object obj, final Writer out ) {
                try {
                    // The declaration is written before XStream emits the root element. The
                    // overridden method cannot throw IOException, so a write failure is rethrown
                    // unchecked and the object is not written.
                    out.write( "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n" );
                } catch ( IOException e ) {
                    throw new RuntimeException( e );
                }
                super.toXML( obj, out );
            }
        };
        xStream.registerConverter( new GaebTextConverter() );
        xStream.registerConverter( new GaebDetailTextConverter() );
        xStream.allowTypesByWildcard( new String[] { "de.minerel.erp.service.model.external.gaeb.generic.**" } );
        xStream.allowTypesByWildcard( new String[] { "de.minerel.erp.service.model.external.gaeb.x84.**" } );

        // here we process the annotations of the POJO defining the structure
        xStream.processAnnotations( de.minerel.erp.service.model.external.gaeb.x84.GAEB.class );
        xStream.processAnnotations( de.minerel.erp.service.model.external.gaeb.x84.Remark.class );
        xStream.processAnnotations( de.minerel.erp.service.model.external.gaeb.x84.Item.class );
        xStream.processAnnotations( TextComplement.class );

        // handle implicit collection
        xStream.addImplicitCollection( Itemlist.class, "items" );
        return xStream;
    }

    @Bean( X31 )
    public XStream xStreamX31() {
        // Configured like the x84 instance, including the prepended declaration, but allowed and
        // annotated for the x31 model.
        final XStream xStream = new XStream( new DomDriver( StandardCharsets.UTF_8.name() ) ) {
            protected MapperWrapper wrapMapper( final MapperWrapper next ) {
                return new MapperWrapper( next ) {
                    @Override
                    public boolean shouldSerializeMember( final Class definedIn,
                        final String fieldName ) {
                        // skip members declared on Object itself
                        if ( definedIn == Object.class ) {
                            return false;
                        }
                        return super.shouldSerializeMember( definedIn, fieldName );
                    }
                };
            }

            @Override
            public void toXML( final Object obj, final Writer out ) {
                try {
                    out.write( "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n" );
                } catch ( IOException e ) {
                    throw new RuntimeException( e );
                }
                super.toXML( obj, out );
            }
        };
        xStream.registerConverter( new GaebDetailTextConverter() );
        xStream.registerConverter( new GaebTextConverter() );
        xStream.allowTypesByWildcard( new String[] { "de.minerel.erp.service.model.external.gaeb.generic.**" } );
        xStream.allowTypesByWildcard( new String[] { "de.minerel.erp.service.model.external.gaeb.x31.**" } );

        // here we process the annotations of the POJO defining the structure
        xStream.processAnnotations( de.minerel.erp.service.model.external.gaeb.x31.GAEB.class );

        // handle implicit collection
        xStream.addImplicitCollection( de.minerel.erp.service.model.external.gaeb.x31.Itemlist.class, "items" );
        return xStream;
    }

}
