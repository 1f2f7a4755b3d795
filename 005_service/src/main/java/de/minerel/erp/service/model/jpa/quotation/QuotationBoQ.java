/*
 * Maps a row of QUOTATION_BOQ holding a boq project name and label, a long description and a link
 * to a FileStore, attached to one Quotation through quotation_id. Lombok adds a getter and setter
 * per field, and both associations load lazily.
 */
package de.minerel.erp.service.model.jpa.quotation;

import de.minerel.erp.service.helper.NullStringConverter;
import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.filestore.FileStore;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity(name = "QuotationBoQ")
@Table(name = "QUOTATION_BOQ")
public class QuotationBoQ extends EntityBase {

    /**
     * allocationSize 1 keeps generated ids in step with a database sequence that increments by one
     * per insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE,
            generator = "QUOTATION_BOQ_SEQ")
    @SequenceGenerator(
            sequenceName = "QUOTATION_BOQ_SEQ",
            allocationSize = 1,
            name = "QUOTATION_BOQ_SEQ"
    )
    @Getter
    @Setter
    private Long id;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "boq_project_name",
            length = 250)
    @Getter
    @Setter
    private String boqProjectName;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "boq_project_label",
            length = 250)
    @Getter
    @Setter
    private String boqProjectLabel;

    /**
     * A large object of up to 100,000 characters. LAZY on a basic attribute is only a hint, so
     * whether the text waits until getBoqDescription() depends on the provider.
     */
    @Basic(fetch = FetchType.LAZY)
    @Convert(converter = NullStringConverter.class)
    @Column(name = "boq_description",
            length = 100_000)
    @Lob
    @Getter
    @Setter
    private String boqDescription;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "boq_file_id")
    @Getter
    @Setter
    private FileStore boqFile;

    /**
     * quotation_id links this row to its owning Quotation; reading it outside an open persistence
     * context may fail on the lazy proxy.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "quotation_id")
    @Getter
    @Setter
    private Quotation quotation;

}
