package com.valbelio.paperbark.store

import com.valbelio.paperbark.domain.Attachment
import com.valbelio.paperbark.domain.ChartTemplate
import com.valbelio.paperbark.domain.Client
import com.valbelio.paperbark.domain.ClientRecord
import com.valbelio.paperbark.domain.FhmTemplatePack
import com.valbelio.paperbark.domain.Snippet
import com.valbelio.paperbark.domain.TemplateKind
import com.valbelio.paperbark.lan.SyncKind
import kotlinx.coroutines.flow.MutableStateFlow

abstract class StoreCore : PaperbarkStore {

    private val _clients = MutableStateFlow<List<Client>>(emptyList())
    private val _records = MutableStateFlow<List<ClientRecord>>(emptyList())
    private val _templates = MutableStateFlow<List<ChartTemplate>>(emptyList())
    private val _snippets = MutableStateFlow<List<Snippet>>(emptyList())
    private val _attachments = MutableStateFlow<List<Attachment>>(emptyList())

    /** Stamp a sync version for every entity that has none yet. */
    protected suspend fun versionUnstamped() {
        for (c in _clients.value) if (version("client", c.id) == null) touch("client", c.id)
        for (r in _records.value) if (version("record", r.id) == null) touch("record", r.id)
        for (s in _snippets.value) if (version("snippet", s.id) == null) touch("snippet", s.id)
        for (a in _attachments.value) if (version("attachment", a.id) == null) touch("attachment", a.id)
        for (t in _templates.value) {
            // Each template version gets its own sync stamp, keyed by id together with version.
            val id = SyncKind.templateId(t.id, t.version)
            if (version("template", id) == null) touch("template", id)
        }
    }

    /** Add each bundled template whose id and version are absent; existing versions are left untouched. */
    protected suspend fun seedDefaults() {
        for (t in FhmTemplatePack.templates()) if (template(t.id, t.version) == null) addTemplate(t)
    }

    override fun template(id: String, version: Int): ChartTemplate? =
        _templates.value.firstOrNull { it.id == id && it.version == version }

    override fun current(kind: TemplateKind): List<ChartTemplate> =
        _templates.value.groupBy { it.id }
            .map { (_, versions) -> versions.maxBy { it.version } }
            .filter { it.kind == kind }
            .sortedBy { it.name }

    suspend fun tryAddTemplate(t: ChartTemplate): Boolean = trySave { addTemplate(t) }
    suspend fun tryPublishTemplate(t: ChartTemplate): Boolean = trySave { publish(t) }

    override suspend fun publish(t: ChartTemplate): ChartTemplate = measured("form_publish") { publishLocked(t) }

    // Publishes the template as the version after the highest one stored for its id;
    // a template with a validation error is rejected.
    suspend fun publishLocked(t: ChartTemplate): ChartTemplate {
        // Validation runs first, so a rejected template uses up no version number and nothing is
        // persisted.
        t.validationError()?.let { throw IllegalArgumentException(it) }
        // The next version is one above the highest stored for this id, or 1 when none exists.
        // With versions 1 and 3 stored, this publishes version 4.
        val next = (_templates.value.filter { it.id == t.id }.maxOfOrNull { it.version } ?: 0) + 1
        val published = t.copy(version = next)
        addTemplateLocked(published)
        return published
    }

    override suspend fun addTemplate(t: ChartTemplate) {
        mutate { addTemplateLocked(t) }
    }

    // Persists the template, replaces any entry with the same id and version, and stamps its sync version.
    suspend fun addTemplateLocked(t: ChartTemplate) {
        // Only the entry with the same id and version is replaced; other versions of that id stay
        // in the list.
        persistTemplate(t); _templates.value = _templates.value.filterNot { it.id == t.id && it.version == t.version } + t
        touch("template", SyncKind.templateId(t.id, t.version))
    }

    override fun client(id: String): Client? = _clients.value.firstOrNull { it.id == id }
}
