/*
 * Adapts a BookViewManager_KRF to ResourceHandle by passing each word-iterator call and its
 * argument straight to the wrapped manager and returning its result unchanged. The constructor is
 * package-private and stores the manager without a null check, so a null manager fails on the
 * first call.
 */
package com.amazon.dalvilix.common.reader;

import com.amazon.dalvilix.common.search.ResourceHandle;

public class	BookViewManagerAdapter
	implements ResourceHandle
{
	//
	// Instance Data
	//
	private BookViewManager_KRF
		manager;
	
	
	//
	// Constructor
	//
	BookViewManagerAdapter(
		BookViewManager_KRF manager_)
	{
		manager = manager_;
	}
	
	
	//
	// ResourceHandle Implementation
	//
	@Override
	public boolean	isWordIteratorNull()
	{
		return manager.isWordIteratorNull();
	}
	
	@Override
	public String	getWordItem()
	{
		return manager.getWordItem();
	}
	
	@Override
	public int		getWordItemPosition()
	{
		return manager.getWordItemPosition();
	}
	
	@Override
	public void		wordIteratorNext()
	{
		manager.wordIteratorNext();
	}
	
	@Override
	public	void	wordIteratorFirst()
	{
		manager.wordIteratorFirst();
	}
	
	@Override
	public void		wordIteratorPrevious()
	{
		manager.wordIteratorPrevious();
	}
	
	@Override
	public void		wordIteratorGotoPosition(
		int	position)
	{
		manager.wordIteratorGotoPosition(position);
	}
	
}
