/*
 * Shows the saved URL list and routes each row action: a tap starts playback, edit and the
 * floating button open the add dialog, and delete asks for confirmation first. The list comes from
 * the activity-scoped view model's urls flow, collected only while the view exists. The binding
 * lives only between onCreateView and onDestroyView, so any code that touches it must run inside
 * that window.
 */
package dev.google.ytvplayer.ui.playlist

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import dev.google.ytvclib.data.model.Stream
import dev.google.ytvclib.ui.main.PlayerActivity
import dev.google.ytvclib.ui.main.YtActivity
import dev.google.ytvplayer.R
import dev.google.ytvplayer.core.PlayListViewModel
import dev.google.ytvplayer.databinding.FragmentPlaylistBinding
import dev.google.ytvplib.data.db.AppDB
import dev.google.ytvplib.data.model.Url
import kotlinx.coroutines.launch

class PlayListFragment : Fragment() {

    private var _binding: FragmentPlaylistBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView has cleared the backing field.
     */
    private val binding get() = _binding!!

    /**
     * Scoped to the host activity, so other fragments of that activity share this instance and its
     * urls.
     */
    private val viewModel: PlayListViewModel by activityViewModels()

    private lateinit var adapter: UrlAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding= FragmentPlaylistBinding.inflate(inflater,container,false)
        return binding.root
    }

    private val youtubeRegex = Regex(
        "(?<=youtu.be/|watch\\?v=|/videos/|embed/)[^#&?]*"
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = UrlAdapter(
            onClick = { url -> playUrl(url) },
            onEdit = {
                url-> editUrl(url)
            },
            onDelete = {
                url->
                deleteUrl(url)

            }
        )

        binding.recyclerView.adapter = adapter

        binding.floatingActionButton.setOnClickListener {
            openAddDialog(null)
        }

        observeUrls()

    }

    private fun observeUrls() {
        // Tied to the view lifecycle, so collection stops when the view is destroyed and never
        // writes to a cleared binding.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.urls.collect { list ->
                adapter.submitList(list)
                binding.noItem.visibility = if (list.isEmpty()) {
                    View.VISIBLE
                }
                else View.GONE
            }
        }
    }

    private fun playUrl(item: Url) {
        // Any regex hit sends the item to YtActivity as a Stream, with ua passed in the host slot;
        // every other URL goes to PlayerActivity as separate url, title and ua extras.
        if(youtubeRegex.containsMatchIn(item.url)){
            startActivity(Intent(requireContext(),YtActivity::class.java).putExtra("data",
                Stream(item.title,item.url, 0, host = item.ua)))
        }else{

            startActivity(
                Intent(requireContext(), PlayerActivity::class.java)
                    .putExtra("url", item.url)
                    .putExtra("title",item.title)
                    .putExtra("ua",item.ua)
            )
        }
    }

    private fun editUrl(item: Url) {
        openAddDialog(item)
    }

    private fun deleteUrl(item: Url) {
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.menu_delete)
            .setPositiveButton(android.R.string.ok) { _, _ ->

                viewLifecycleOwner.lifecycleScope.launch {
                    // The adapter is not touched here, so the row stays on screen until urls emits
                    // a list without it.
                    AppDB.getInstance(requireContext())
                        .urlDao()
                        .delete(item)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun openAddDialog(item: Url?) {
        // Receives null from the floating button and the tapped item from edit; both cases use the
        // add_url tag.
        AddUrlFragment.newInstance(item)
            .show(childFragmentManager, "add_url")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
