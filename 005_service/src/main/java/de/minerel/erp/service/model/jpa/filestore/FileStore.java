/*
 * Entity for a file whose content sits in the database as a Blob next to its upload metadata,
 * carrying a unique uuid. It keeps EntityBase's instance identity as equality and records the
 * creating user both as a lazy link and in the inherited createdBy text.
 */
package de.minerel.erp.service.model.jpa.filestore;

import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.user.User;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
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

import java.sql.Blob;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An uploaded or generated file (attachments, BoQ files, customer templates), kept with its content in the database.
 */
@Entity(name = "FileStore")
@Table(name = "FILE_STORE")
@Getter
@Setter
@ToString(callSuper = true)
public class FileStore extends EntityBase {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "FILE_STORE_SEQ")
    @SequenceGenerator(sequenceName = "FILE_STORE_SEQ", allocationSize = 1, name = "FILE_STORE_SEQ")
    private Long id;

    /**
     * Unique and non-null, so inserting a second row with the same uuid fails at the database.
     */
    @Column(name = "uuid", length = 100, nullable = false, unique = true)
    private String uuid;

    @Column(name = "upload_name", length = 250)
    private String uploadName;

    @Column(name = "upload_original_filename", length = 250)
    private String uploadOriginalFilename;

    @Column(name = "upload_size")
    private Long uploadSize;

    @Column(name = "upload_content_type", length = 250)
    private String uploadContentType;

    /**
     * LAZY on a basic attribute is only a provider hint in JPA; toString skips the Blob so logging
     * never reads file content.
     */
    @ToString.Exclude
    @Lob
    @Basic(fetch = FetchType.LAZY)
    @Column(name = "data")
    private Blob data;

    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "created_by_user_id")
    private User createdByUser;
}
