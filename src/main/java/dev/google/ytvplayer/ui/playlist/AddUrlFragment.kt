/*
 * Bottom sheet for adding a saved URL entry or editing an existing one, each with a title, an
 * address and a user agent. newInstance sets the entry to edit and also stores it in the
 * arguments, and onViewCreated restores it from there when the dialog is recreated, before
 * setupContent fills the fields. The title and URL fields show an error while blank, and save
 * checks them again. Save then writes through the Url DAO, updating when editing and inserting
 * otherwise. The write runs in the view's lifecycle scope and dismisses the sheet once it returns.
 */
package dev.google.ytvplayer.ui.playlist

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import dev.google.ytvplayer.R
import dev.google.ytvplayer.databinding.FragmentAddBinding
import dev.google.ytvplib.data.db.AppDB
import dev.google.ytvplib.data.model.Url
import kotlinx.coroutines.launch

class AddUrlFragment : BottomSheetDialogFragment() {

    private var _binding: FragmentAddBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that span throws.
     */
    private val binding get() = _binding!!
    /**
     * Null when adding a new entry. newInstance (or, once recreated, its arguments) sets it to edit
     * an existing one.
     */
    private var editing: Url? = null

    companion object {
        fun newInstance(item: Url?): AddUrlFragment {
            val f = AddUrlFragment()
            f.editing = item
            // Kept in the arguments too, so a recreated dialog still edits the entry; Url's parcel
            // leaves out the id, so it goes beside it.
            if (item != null) f.arguments = bundleOf("item" to item, "id" to item.id)
            return f
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentAddBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A recreated dialog is not built by newInstance, so the entry comes back from the arguments.
        val args = arguments
        // The id read beside the parcel replaces the one the parcel yields. Example: arguments
        // with id 7 make the edited copy target row 7.
        if (editing == null && args != null) editing = args.getParcelable<Url>("item")?.copy(id = args.getLong("id"))
        setupContent()
        setupValidation()
        binding.add.setOnClickListener { save() }
        binding.toolbar.setNavigationOnClickListener { dismiss() }
    }

    /**
     * With no entry the fields start empty. With one, the toolbar gets the edit title and the
     * fields are filled from the entry.
     */
    private fun setupContent() {
        val e = editing
        if (e == null) {
            binding.lytTop.visibility = View.GONE
            return
        }
        binding.lytTop.visibility = View.GONE
        binding.toolbar.title = getString(R.string.edit_url)
        binding.titleEdit.setText(e.title)
        binding.urlEdit.setText(e.url)
        binding.uaEdit.setText(e.ua)
    }

    /**
     * These watchers only show or clear errors as the user types. They do not block saving, which
     * save checks on its own.
     */
    private fun setupValidation() {
        binding.title.error = null
        binding.titleEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s.isNullOrBlank()) binding.title.error = getString(R.string.error_title) else binding.title.error = null
            }
        })
        binding.urlEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s.isNullOrBlank()) binding.url.error = getString(R.string.error_url) else binding.url.error = null
            }
        })
    }

    private fun save() {
        // Text is trimmed, so input made only of spaces counts as empty and is rejected.
        val title = "${binding.titleEdit.text}".trim()
        val url = "${binding.urlEdit.text}".trim()
        val ua = "${binding.uaEdit.text}".trim()

        var valid = true
        if (title.isEmpty()) { binding.title.error = getString(R.string.error_title); valid = false }
        if (url.isEmpty()) { binding.url.error = getString(R.string.error_url); valid = false }
        // Both fields are checked before returning, so both errors can show at once.
        if (!valid) return

        val ctx = requireContext()
        val db = AppDB.getInstance(ctx).urlDao()
        // The coroutine is cancelled along with the view, so dismiss runs only if the view still
        // exists when the write returns.
        viewLifecycleOwner.lifecycleScope.launch {
            val e = editing
            if (e != null) {
                // copy keeps the entry's id, so the update targets the same row. An empty user
                // agent is saved as is.
                db.update(e.copy(title = title, url = url, ua = ua))
            } else {
                db.insert(Url(title = title, url = url, ua = ua))
            }
            dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the dialog does not keep the destroyed views.
        _binding = null
    }
}
